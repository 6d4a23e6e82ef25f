package org.lanvizo.droid;

import android.content.Context;

import java.io.IOException;

public class Errors {
    // Known API error messages are translated; unknown text is shown as the
    // server wrote it.
    public static String text(Context c, Exception e) {
        // Only API errors are translated. IOExceptions get the network prefix plus the exception's
        // toString. Anything else, null included, is shown through String.valueOf.
        if (e instanceof Api.ApiException) {
            return translate(c, e.getMessage());
        }
        if (e instanceof IOException) {
            return c.getString(R.string.err_network) + ": " + e;
        }
        return String.valueOf(e);
    }

    // API errors that mean the session is no longer valid.
    public static boolean isSessionError(Exception e) {
        if (!(e instanceof Api.ApiException)) return false;
        String m = e.getMessage();
        // Exact, case-sensitive matches. A null message gives false.
        return "Invalid authorization".equals(m)
            || "Could not get user info".equals(m)
            || "Failed to load session".equals(m);
    }

    // API errors reporting an "Undefined array key" on the server side.
    public static boolean isServerArrayKey(Exception e) {
        if (!(e instanceof Api.ApiException)) return false;
        String m = e.getMessage();
        return m != null && m.indexOf("Undefined array key") >= 0;
    }

    private static String translate(Context c, String m) {
        // A null or empty message shows the generic unknown error.
        if (m == null || m.length() == 0) return c.getString(R.string.err_unknown);
        if (m.equals("Instance password is required")) return c.getString(R.string.err_ipw_required);
        if (m.equals("Wrong instance password")) return c.getString(R.string.err_ipw_wrong);
        if (m.equals("API is disabled")) return c.getString(R.string.err_api_disabled);
        if (m.equals("Login API is disabled")) return c.getString(R.string.err_login_disabled);
        if (m.equals("Unsupported API version")) return c.getString(R.string.err_version);
        return m;
    }
}
