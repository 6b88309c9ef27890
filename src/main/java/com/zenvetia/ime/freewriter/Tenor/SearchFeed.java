/*
 * Holds one page of a search response as Gson maps it: the list under the JSON key "results", plus
 * the "weburl" and "next" strings.
 */
package com.zenvetia.ime.freewriter.Tenor;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchFeed{

    @SerializedName("results")
    private List<Results> search_results;

    @SerializedName("weburl")
    private String weburl;

    /**
     * Tenor.getSearchResults sends this value back as its "pos" argument to fetch the page that
     * follows this one.
     */
    @SerializedName("next")
    private String next;

    public List<Results> getSearch_results() {
        return search_results;
    }

    public void setSearch_results(List<Results> results) {
        this.search_results = results;
    }

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
