// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): the smart banner size.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * This stub's size has no width or height, unlike the library's AdSize.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
