package com.zenvetia.ime.freewriter.Tenor;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of a Tenor v1 search feed. Its "media" array holds the formats of the GIF; the
 * keyboard reads the first one.
 */
public class Results {

    @SerializedName("media")
    private List<Media> media;

    public List<Media> getMedia() {
        return media;
    }
}
