/*
 * Holds one track's fixed fields. url is also the key the offline cache and AudioService use to
 * look the track up.
 */
package com.brirenex.trlingtndungoffln;

/**
 * One track of a playlist: what the screen lists and the address it is played and fetched from.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String url;
    public final String type;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
