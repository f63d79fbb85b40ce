/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.entity;

/** The size of an ad in its space. */
public class AdLayoutObject {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
