// Stand-in for Google+ PlusShare: its Builder makes a plain ACTION_SEND Intent carrying the
// type, EXTRA_TEXT and EXTRA_STREAM.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() {}

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Context context) {}

        public Builder setType(String mimeType) { intent.setType(mimeType); return this; }

        public Builder setText(CharSequence text) { intent.putExtra(Intent.EXTRA_TEXT, text); return this; }

        public Builder setStream(Uri stream) { intent.putExtra(Intent.EXTRA_STREAM, stream); return this; }

        public Intent getIntent() { return new Intent(intent); }
    }
}
