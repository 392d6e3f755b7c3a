/*
 * Checks how HttpFetcher rewrites URLs when the app.hosts system property is set, and how execute
 * walks its URL list. The property is JVM-wide, so tearDown clears it after every test.
 */
package app.map;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/** The host setting (app.hosts) and the fallback through a host list that every server job rests on. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    @After
    public void tearDown() {
        System.clearProperty("app.hosts");
    }

    @Test
    public void hostSettingKeepsTheHostAsFirstPathSegment() {
        // Without app.hosts the URL comes back unchanged.
        assertEquals("https://a.example/p?q=1", HttpFetcher.localHost("https://a.example/p?q=1"));
        System.setProperty("app.hosts", "http://127.0.0.1:8089/");
        // The configured base replaces scheme and host, the old host becomes the first path
        // segment, and path and query stay.
        assertEquals("http://127.0.0.1:8089/a.example/p?q=1", HttpFetcher.localHost("https://a.example/p?q=1"));
        // A wss URL maps to ws on the same base.
        assertEquals("ws://127.0.0.1:8089/b.example/chat", HttpFetcher.localHost("wss://b.example/chat"));
    }

    /**
     * URLs are tried in the order added; timeouts are in milliseconds.
     */
    private static HttpFetcher fetcher(String... urls) {
        HttpFetcher fetcher = new HttpFetcher();
        for (String url : urls) {
            fetcher.addUrl(url);
        }
        fetcher.addParam("id", "1001");
        fetcher.doInput = true;
        fetcher.connectTimeout = 1000;
        fetcher.readTimeout = 3000;
        return fetcher;
    }

    @Test
    public void nextHostIsTriedWhenOneFailsAndNoAnswerIsAFailure() {
        LocalServer server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
        HttpFetcher fetcher = fetcher("https://down.example/places/index.php", "https://mirror-a.example/places/index.php");
        // The first URL is expected to fail, so true shows execute moved on to the second.
        assertTrue(fetcher.execute());
        assertTrue(fetcher.getText().startsWith("{\"status\":200"));
        server.stop();
        HttpFetcher unanswered = fetcher("https://mirror-a.example/places/index.php");
        // With the server stopped no URL answers: execute gives false and getText an empty string,
        // not null.
        assertFalse(unanswered.execute());
        assertEquals("", unanswered.getText());
    }
}
