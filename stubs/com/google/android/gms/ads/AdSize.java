// Stand-in for the Mobile Ads AdSize: an ad's width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    @Override
    public String toString() { return widthDp + "x" + heightDp + "dp"; }
}
