// Stand-in for the socialview library's SocialView: holds the click-callback interface.
package socialview;

import android.support.annotation.NonNull;
import android.widget.TextView;

public interface SocialView {
    interface OnSocialClickListener {
        void onClick(@NonNull TextView view, @NonNull String text);
    }
}
