package org.lanvizo.droid;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** Picking several attachments at once; the API 16 work is left to a
 *  separate class so it is only loaded where available. */
public class MultiPick {

    /** Null below API 16. */
    public static ArrayList<Uri> uris(Intent data) {
        // Referencing MultiPickApi16 only behind this check keeps it unloaded below API 16.
        // Callers must handle null.
        if (Api.sdkLevel() >= 16) return MultiPickApi16.uris(data);
        return null;
    }
}
