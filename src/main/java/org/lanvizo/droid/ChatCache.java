package org.lanvizo.droid;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat list of each folder as last shown, one JSON file per folder in cache/lists, so the
 * list appears before the network answers. Each file names the session it belongs to.
 */
public class ChatCache {

    private static File dir(Context ctx) {
        return new File(ctx.getCacheDir(), "lists");
    }

    // Folder "" (all chats) is stored as "chats-all.json", folder "2" as "chats-2.json".
    private static File file(Context ctx, String folder) {
        return new File(dir(ctx), "chats-" + (folder.length() > 0 ? folder : "all") + ".json");
    }

    /** Empty when nothing is stored, the file is bad, or it belongs to another session. */
    public static synchronized ArrayList<ChatItem> load(Context ctx, String sessionHash, String folder) {
        ArrayList<ChatItem> out = new ArrayList<ChatItem>();
        try {
            JSONObject o = new JSONObject(readFile(file(ctx, folder)));
            if (!sessionHash.equals(Api.str(o, "hash"))) return out;
            JSONArray arr = o.getJSONArray("chats");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                ChatItem c = new ChatItem();
                c.id = Api.str(j, "id");
                c.title = Api.str(j, "title");
                c.hasPhoto = j.optBoolean("hasPhoto", false);
                c.forum = j.optBoolean("forum", false);
                c.setUnread(j.optInt("unread", 0));
                c.pinned = j.optBoolean("pinned", false);
                c.muted = j.optBoolean("muted", false);
                c.hasMsg = j.optBoolean("hasMsg", false);
                c.previewPrefix = Api.str(j, "previewPrefix");
                c.preview = Api.str(j, "preview");
                c.time = Api.str(j, "time");
                c.buildLine();
                out.add(c);
            }
        } catch (Exception e) {
            // A bad file shows nothing rather than half a list.
            out.clear();
        }
        return out;
    }

    /** Only what a row shows is stored; request state starts afresh after a load. */
    public static String toJson(ArrayList<ChatItem> items, String sessionHash) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            ChatItem c = items.get(i);
            JSONObject j = new JSONObject();
            j.put("id", c.id).put("title", c.title).put("hasPhoto", c.hasPhoto).put("forum", c.forum);
            j.put("unread", c.unread).put("pinned", c.pinned).put("muted", c.muted).put("hasMsg", c.hasMsg);
            j.put("previewPrefix", c.previewPrefix).put("preview", c.preview).put("time", c.time);
            arr.put(j);
        }
        return new JSONObject().put("hash", sessionHash).put("chats", arr).toString();
    }

    public static synchronized void write(Context ctx, String json, String folder) {
        try { writeFile(file(ctx, folder), json); } catch (IOException ignored) {}
    }

    public static synchronized void clear(Context ctx) {
        File[] fs = dir(ctx).listFiles();
        for (int i = 0; fs != null && i < fs.length; i++)
            if (fs[i].getName().startsWith("chats-")) fs[i].delete();
    }

    static String readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return new String(Api.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    static void writeFile(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(s.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
