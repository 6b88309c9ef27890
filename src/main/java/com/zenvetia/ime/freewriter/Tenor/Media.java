/*
 * Maps a JSON object of eleven named entries onto eleven TenorImage fields for Gson, binding each
 * field to the key in its @SerializedName annotation. Gson fills the fields by reflection, so a
 * key absent from the JSON leaves its field null, and that field's getter then returns null. Each
 * setter only replaces one field and makes no checks.
 */
package com.zenvetia.ime.freewriter.Tenor;

import com.google.gson.annotations.SerializedName;

/**
 * Has no explicit constructor, so Gson uses the implicit no-argument one and every field starts
 * out null.
 */
public class Media {

//Media Data
    @SerializedName("nanomp4")
    private TenorImage nanomp4;
    @SerializedName("nanowebm")
    private TenorImage nanowebm;
    @SerializedName("tinygif")
    private TenorImage tinygif;
    @SerializedName("tinymp4")
    private TenorImage tinymp4;
    @SerializedName("tinywebm")
    private TenorImage tinywebm;
    @SerializedName("webm")
    private TenorImage webm;
    @SerializedName("gif")
    private TenorImage gif;
    @SerializedName("mp4")
    private TenorImage mp4;
    @SerializedName("loopedmp4")
    private TenorImage loopedmp4;
    @SerializedName("mediumgif")
    private TenorImage mediumgif;
    @SerializedName("nanogif")
    private TenorImage nanogif;

    /**
     * Each getter returns whatever Gson or a setter stored last, which may be null, so callers
     * should check before use.
     */
    public TenorImage getNanomp4() {
        return nanomp4;
    }

    public void setNanomp4(TenorImage nanomp4) {
        this.nanomp4 = nanomp4;
    }

    public TenorImage getNanowebm() {
        return nanowebm;
    }

    public void setNanowebm(TenorImage nanowebm) {
        this.nanowebm = nanowebm;
    }

    public TenorImage getTinygif() {
        return tinygif;
    }

    public void setTinygif(TenorImage tinygif) {
        this.tinygif = tinygif;
    }

    public TenorImage getTinymp4() {
        return tinymp4;
    }

    public void setTinymp4(TenorImage tinymp4) {
        this.tinymp4 = tinymp4;
    }

    public TenorImage getTinywebm() {
        return tinywebm;
    }

    public void setTinywebm(TenorImage tinywebm) {
        this.tinywebm = tinywebm;
    }

    public TenorImage getWebm() {
        return webm;
    }

    public void setWebm(TenorImage webm) {
        this.webm = webm;
    }

    public TenorImage getGif() {
        return gif;
    }

    public void setGif(TenorImage gif) {
        this.gif = gif;
    }

    public TenorImage getMp4() {
        return mp4;
    }

    public void setMp4(TenorImage mp4) {
        this.mp4 = mp4;
    }

    public TenorImage getLoopedmp4() {
        return loopedmp4;
    }

    public void setLoopedmp4(TenorImage loopedmp4) {
        this.loopedmp4 = loopedmp4;
    }

    public TenorImage getMediumgif() {
        return mediumgif;
    }

    public void setMediumgif(TenorImage mediumgif) {
        this.mediumgif = mediumgif;
    }

    public TenorImage getNanogif() {
        return nanogif;
    }

    public void setNanogif(TenorImage nanogif) {
        this.nanogif = nanogif;
    }

}
