package com.zenvetia.ime.freewriter.Tenor;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One Tenor v1 media object (for example the "tinygif" entry of a Media): the file's address and
 * its size.
 */
public class TenorImage {

    @SerializedName("url")
    private String url;

    /**
     * [width, height] in pixels.
     */
    @SerializedName("dims")
    private List<Integer> dims;

    public String getUrl() {
        return url;
    }

    public List<Integer> getDims() {
        return dims;
    }
}
