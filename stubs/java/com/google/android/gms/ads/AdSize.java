// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): a banner size in dp,
// where -1 width is the full width and -2 height is automatic (the smart banner).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
