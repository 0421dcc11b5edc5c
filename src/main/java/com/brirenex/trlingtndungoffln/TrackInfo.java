/*
 * Holds the artist, album and genre read from a track's tags with the mp3agic library.
 */
package com.brirenex.trlingtndungoffln;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * The tags of a fetched track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the ID3 tags of an MP3 file. Returns null when the file has none or is no MP3 file.
     */
    static TrackInfo read(File file) {
        try {
            final Mp3File mp3 = new Mp3File(file);
            // An ID3v2 tag wins over an ID3v1 tag. Both are read through the ID3v1 interface,
            // which ID3v2 extends in mp3agic.
            final ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
            if (tag == null) {
                return null;
            }
            return new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
        } catch (Exception ex) {
            return null;
        }
    }
}
