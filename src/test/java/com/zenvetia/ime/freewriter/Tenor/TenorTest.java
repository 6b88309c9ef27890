/*
 * Checks Tenor's search call against two local HTTP servers, whose address is passed through the
 * system property named by TenorStandInServer.PROPERTY. One server serves paged feeds and the
 * other serves one fixed feed. The tests read the parsed SearchFeed, the internet status flag that
 * each call sets, and the raw query that was sent.
 */
package com.zenvetia.ime.freewriter.Tenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenvetia.stubs.tenor.TenorStandInServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Tenor's search requests and the parsing of its v1 feed, with and without a next position. */
public class TenorTest {

	@After
	public void clearEndpoint() {
		// Each test points the client at its own port through this property. Clearing it keeps one
		// test's address out of the next test.
		System.clearProperty(TenorStandInServer.PROPERTY);
	}

	@Test
	public void feedIsParsedAndItsNextContinuesTheSearch() throws Exception {
		TenorStandInServer server = new TenorStandInServer();
		// start() returns the endpoint address that the client reads from the property. The server
		// runs until stop() in the finally block.
		System.setProperty(TenorStandInServer.PROPERTY, server.start());
		try {
			SearchFeed first = Tenor.getSearchResults("開心 day", 6, "zh");
			assertTrue(Tenor.getInternetStatus());
			assertEquals(6, first.getSearch_results().size());
			TenorImage gif = first.getSearch_results().get(0).getMedia().get(0).getTinygif();
			// The URL in the response carries the query as the server received it, UTF-8
			// URL-encoded. The assertion message shows the actual URL if it fails.
			assertTrue(gif.getUrl(), gif.getUrl().endsWith("/media/0.gif?q=" + URLEncoder.encode("開心 day", "UTF-8")));
			assertEquals(2, gif.getDims().size());
			assertEquals("6", first.getNext());

			// The four-argument overload passes the position on. A first page of 6 reports next
			// "6", so this page starts at media 6 and reports "12".
			SearchFeed second = Tenor.getSearchResults("開心 day", 6, "zh", first.getNext());
			assertTrue(second.getSearch_results().get(0).getMedia().get(0).getTinygif().getUrl().contains("/media/6.gif"));
			assertEquals("12", second.getNext());
		} finally {
			server.stop();
		}
	}

	@Test
	public void feedWithoutNextLeavesItNullAndAFailedRequestGivesNone() throws Exception {
		byte[] feed = "{\"results\":[{\"id\":\"1\",\"media\":[{\"tinygif\":{\"url\":\"http://127.0.0.1/a.gif\",\"dims\":[220,124]}}]}]}"
				.getBytes(StandardCharsets.UTF_8);
		// A one-element array lets the handler lambda record the query for the test thread.
		String[] asked = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked[0] = exchange.getRequestURI().getRawQuery();
			// Any path other than /v1/search gets a 404 with length -1, which sends no body.
			boolean found = exchange.getRequestURI().getPath().equals("/v1/search");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? feed.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(feed);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			System.setProperty(TenorStandInServer.PROPERTY, base + "/v1/search");
			SearchFeed only = Tenor.getSearchResults("cat", 80, "en");
			assertTrue(Tenor.getInternetStatus());
			assertNull(only.getNext());
			TenorImage gif = only.getSearch_results().get(0).getMedia().get(0).getTinygif();
			assertEquals("http://127.0.0.1/a.gif", gif.getUrl());
			assertEquals(List.of(220, 124), gif.getDims());
			// The parameters are sorted first, so their order in the URL does not matter. The
			// request asked for 80 results, but the limit sent is 50.
			assertEquals(List.of("key=YOUR_TENOR_API_KEY", "limit=50", "locale=en", "q=cat"),
					List.of(asked[0].split("&")).stream().sorted().toList());

			// Pointing the client at /v2/search gets a 404, so the call returns null and the
			// status flag turns false.
			System.setProperty(TenorStandInServer.PROPERTY, base + "/v2/search");
			assertNull(Tenor.getSearchResults("cat", 6, "en", "6"));
			assertFalse(Tenor.getInternetStatus());
		} finally {
			server.stop(0);
		}
	}
}
