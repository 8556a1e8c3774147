// Stand-in for the socialview library's SocialEditText: an editable field that marks every
// "#word" with a ClickableSpan (re-applied on each text change); a tap (ACTION_UP) on a tag calls
// the hashtag listener with the tag without '#'. Other touches go to the EditText as usual.
package socialview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialEditText extends AppCompatEditText implements SocialView {
    /**
     * Only '#' tags get a span in this stub, while the library's SocialEditText also detects '@'
     * mentions and hyperlinks; here mentions and links get no span and no click callback.
     */
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private OnSocialClickListener hashtagListener;

    public SocialEditText(Context context) { this(context, null); }

    public SocialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { applySpans(s); }
        });
        applySpans(getText());
    }

    public void setOnHashtagClickListener(OnSocialClickListener listener) { hashtagListener = listener; }

    private void applySpans(Spannable text) {
        if (text == null) return;
        for (HashtagSpan old : text.getSpans(0, text.length(), HashtagSpan.class)) text.removeSpan(old);
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) text.setSpan(new HashtagSpan(m.group(1)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            HashtagSpan span = spanAt(event.getX(), event.getY());
            if (span != null) {
                span.onClick(this);
                return true;
            }
        }
        return handled;
    }

    /** The tag span under the given view coordinates, or null. */
    private HashtagSpan spanAt(float viewX, float viewY) {
        Layout layout = getLayout();
        Editable text = getText();
        if (layout == null || text == null || text.length() == 0) return null;
        float x = viewX - getTotalPaddingLeft() + getScrollX();
        int y = (int) viewY - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        int start = layout.getLineStart(line), end = layout.getLineEnd(line), offset = -1;
        for (int i = start; i < end && offset < 0; i++) {
            float a = layout.getPrimaryHorizontal(i);
            float b = i + 1 < end ? layout.getPrimaryHorizontal(i + 1) : layout.getLineRight(line);
            float lo = Math.min(a, b), hi = Math.max(a, b);
            if (x >= lo && (x < hi || x == hi && lo == hi)) offset = i; // zero-width: exact hit only
        }
        if (offset < 0) return null;
        for (HashtagSpan span : text.getSpans(0, text.length(), HashtagSpan.class))
            if (text.getSpanStart(span) <= offset && offset < text.getSpanEnd(span)) return span;
        return null;
    }

    private class HashtagSpan extends ClickableSpan {
        private final String tag;

        HashtagSpan(String tag) { this.tag = tag; }

        @Override
        public void onClick(View widget) {
            if (hashtagListener != null) hashtagListener.onClick(SocialEditText.this, tag);
        }
    }
}
