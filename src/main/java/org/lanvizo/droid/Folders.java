package org.lanvizo.droid;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server's chat folders and archive flag, kept on disk for the session that loaded them. */
public class Folders {

    public static class Folder {
        public String id = "";
        public String title = "";
    }

    public static class Data {
        public ArrayList<Folder> list = new ArrayList<Folder>();
        public boolean archive;
    }

    private static File file(Context ctx) {
        return new File(new File(ctx.getCacheDir(), "lists"), "folders.json");
    }

    /**
     * Reads a getFolders answer, e.g. {"folders":[{"id":"2","t":"Work"}],"archive":true}. Folders
     * without an id are skipped.
     */
    public static Data parse(JSONObject o) {
        Data d = new Data();
        if (o == null) return d;
        JSONArray arr = o.optJSONArray("folders");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject f = arr.optJSONObject(i);
            if (f == null || Api.str(f, "id").length() == 0) continue;
            Folder x = new Folder();
            x.id = Api.str(f, "id");
            x.title = Api.str(f, "t");
            d.list.add(x);
        }
        d.archive = o.optBoolean("archive", false);
        return d;
    }

    /** Empty when nothing is stored, the file is bad, or it belongs to another session. */
    public static synchronized Data load(Context ctx, String sessionHash) {
        try {
            JSONObject o = new JSONObject(ChatCache.readFile(file(ctx)));
            if (sessionHash.equals(Api.str(o, "hash"))) return parse(o);
        } catch (Exception ignored) {}
        return new Data();
    }

    /** Stored in the answer's own shape plus the session hash, so load can parse it again. */
    public static synchronized void save(Context ctx, String sessionHash, Data data) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < data.list.size(); i++) {
                Folder f = data.list.get(i);
                arr.put(new JSONObject().put("id", f.id).put("t", f.title));
            }
            JSONObject o = new JSONObject();
            o.put("hash", sessionHash).put("folders", arr).put("archive", data.archive);
            ChatCache.writeFile(file(ctx), o.toString());
        } catch (Exception ignored) {}
    }

    public static synchronized void clear(Context ctx) {
        file(ctx).delete();
    }
}
