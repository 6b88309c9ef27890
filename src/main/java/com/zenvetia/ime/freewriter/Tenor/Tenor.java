/*
 * Runs a GIF search over HTTP and turns the JSON reply into a SearchFeed. getSearchResults builds
 * the query arguments and URL, get opens a GET connection and checks the status code, and parser
 * reads the body as UTF-8 text and hands it to Gson. Failures along this path end in a null return
 * rather than a thrown exception. The outcome of each request is also kept in a static flag
 * exposed by getInternetStatus, so that state is shared across calls and threads.
 */
package com.zenvetia.ime.freewriter.Tenor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Tenor {

    private static final String TAG = "Tenor";
    private static final String API_KEY = "YOUR_TENOR_API_KEY";

    private static final String SEARCH = "https://api.tenor.com/v1/search";
    private static final int TIMEOUT = 2000; // milliseconds
    /**
     * Gson instances are thread-safe, so this one instance serves every parse.
     */
    private static Gson gson = new Gson();
    /**
     * Starts true before any request; get sets it true on HTTP 200 and false on any other code or
     * any exception.
     */
    private  static boolean mInternetStatus = true;

    // a SearchFeed has a "next" token, which is basically a pointer to the area of the feed at which the results start
	// If #next is supplied in the options, the results will start from that position
    /**
     *
     * @param search_term : text to search for
     * @param limit : limit count
     * @param locale : language
     * @return SearchFeed data
     */
    public static SearchFeed getSearchResults(String search_term, int limit, String locale) {
        // A null start adds no "pos" argument, so the results begin at the top of the feed.
        return getSearchResults(search_term, limit, locale, null);
    }

    public static SearchFeed getSearchResults(String search_term, int limit,
                                              String locale, String start) {

        HashMap<String,String> args = new HashMap<>();
        //required
        args.put("key", API_KEY);
        args.put("q", search_term);

        // optional arguments
        if (limit > 50) {
            args.put("limit", "50");
        } else {
            args.put("limit", "" + limit);
        }
        args.put("locale", locale);

        if (start != null) {
            args.put("pos", start);
        }

        // The endpoint is a setting: system property gif.search.url, read at each request; SEARCH by default.
        String query = UrlUtils.buildUrlQuery(System.getProperty("gif.search.url", SEARCH), args);

			try {
				// A failed request or parse reaches the caller as null from get.
				return Tenor.get(query);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
    }
    public static boolean getInternetStatus(){
        return mInternetStatus;
    }
    private  static void setInternetStatus(boolean status){
        mInternetStatus = status;
    }
    private static SearchFeed get(String urlString) throws IOException {

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(urlString)
                    .openConnection();

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type",
                    "application/json");
            urlConnection.setRequestProperty("Accept",
                    "application/json");

            urlConnection
                    .setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");

            // getResponseCode sends the request and waits for the status line, bounded by the
            // two-second connect and read timeouts set above.
            int HttpResult = urlConnection.getResponseCode();
            setInternetStatus(HttpResult==HttpURLConnection.HTTP_OK);

			if (HttpResult == HttpURLConnection.HTTP_OK) {
                return parser(urlConnection);
            } else {
                // A non-200 status is thrown here and lands in the catch below, which clears the
                // status flag and returns null.
                throw new java.net.ConnectException(
                        String.format("HTTP Code: '%1$s' from '%2$s'",
                                HttpResult, urlString));
            }
        } catch (Exception e) {

            setInternetStatus(false);
            return null;

        } finally {

            if (urlConnection != null) {
                // Runs only after parser has returned, because finally follows evaluation of the
                // return expression, so the body is fully read before the connection closes.
                urlConnection.disconnect();
            }
        }
    }


    private static SearchFeed parser(HttpURLConnection urlConnection) {

        InputStream inputStream = null;

        try {

            int read = -1;
            char[] mChars = new char[4096];
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // The body is decoded as UTF-8 and copied 4096 chars at a time into a StringWriter
            // until read returns -1.
            InputStreamReader streamReader=new InputStreamReader(inputStream,"UTF-8");

            StringWriter stringWriter = new StringWriter();
            while ((read = streamReader.read(mChars)) != -1) {
                stringWriter.write(mChars, 0, read);
            }

            // Gson returns null for an empty body, so an empty 200 reply also yields null.
            return gson.fromJson(stringWriter.toString(), SearchFeed.class);

        } catch (IOException | JsonSyntaxException e) {

            e.printStackTrace();

        } finally {

            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }
}
