/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.entity;

/** The creative of an ad: its markup. */
public class AdContentObject {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
