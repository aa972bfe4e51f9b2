/*
 * Holds two strings: GameUpdateManager sets name from its names array and url from a store link.
 */
package com.belviren.alcyone.maia.market;

public class DownloadItem {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
