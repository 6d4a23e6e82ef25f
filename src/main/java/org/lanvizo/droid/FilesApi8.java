package org.lanvizo.droid;

import android.content.Context;

import java.io.File;

// Wrapper for Context.getExternalFilesDir (API level 8).
class FilesApi8 {
    /**
     * Callers must check for API level 8 or later before calling.
     */
    static File get(Context ctx, String type) {
        return ctx.getExternalFilesDir(type);
    }
}
