/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_INTERSTITIAL = new AdSize(9999, 9999);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
