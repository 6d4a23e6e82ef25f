package org.lanvizo.droid;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** The items of a multiple pick; ClipData exists from API 16. */
class MultiPickApi16 {

    /** Null when the answer holds no clip, so the caller falls back to the single data URI. */
    static ArrayList<Uri> uris(Intent data) {
        ClipData clip = data.getClipData();
        if (clip == null) return null;
        ArrayList<Uri> out = new ArrayList<Uri>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri u = clip.getItemAt(i).getUri();
            if (u != null) out.add(u);
        }
        return out;
    }
}
