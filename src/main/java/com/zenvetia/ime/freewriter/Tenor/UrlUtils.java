package com.zenvetia.ime.freewriter.Tenor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

    /**
     * Returns endpoint + "?" + the arguments as key=value pairs joined by "&", each key and value
     * URL-encoded as UTF-8 (titles may hold spaces or CJK characters).
     */
    public static String buildUrlQuery(String endpoint, Map<String, String> args) {
        StringBuilder query = new StringBuilder(endpoint);
        String separator = "?";
        for (Map.Entry<String, String> arg : args.entrySet()) {
            query.append(separator).append(encode(arg.getKey())).append('=').append(encode(arg.getValue()));
            separator = "&";
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
