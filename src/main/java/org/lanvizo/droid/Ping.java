package org.lanvizo.droid;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Measures how long a host takes to answer, doing nothing with the answer. */
public class Ping {

    public static class Result {
        /**
         * -1 means no response: any I/O error, including a timeout.
         */
        public int ms = -1;
        /** Whether the host redirected to https. */
        public boolean https;
    }

    public static Result run(String host) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            long t0 = System.currentTimeMillis();
            c = (HttpURLConnection) new URL("http://" + host + "/api.php?v=12").openConnection();
            // Connecting and reading can each wait up to 8 s.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Redirects are not followed; a redirect to https is itself the answer.
            c.setInstanceFollowRedirects(false);
            // Avoids reusing a kept-alive connection, so each run includes connecting.
            c.setRequestProperty("Connection", "close");
            int code = c.getResponseCode();
            // Time runs until the status line arrives; the body is never read.
            r.ms = (int)(System.currentTimeMillis() - t0);
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                r.https = loc != null && loc.startsWith("https://");
            }
        } catch (IOException e) {
            r.ms = -1;
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }
}
