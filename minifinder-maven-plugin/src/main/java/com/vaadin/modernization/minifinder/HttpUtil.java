/*
 * Applies one shared timeout policy to HTTP connections; callers pass each connection here before
 * reading from it.
 */
package com.vaadin.modernization.minifinder;

import java.net.HttpURLConnection;

public final class HttpUtil {

    /**
     * Sixty seconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MS = 60000;

    private HttpUtil() {
    }

    public static void configureTimeouts(HttpURLConnection con) {
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
    }
}
