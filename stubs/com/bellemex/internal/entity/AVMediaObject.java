/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.entity;

public class AVMediaObject {
    private String src;
    private String name;
    private boolean autoPlay;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
