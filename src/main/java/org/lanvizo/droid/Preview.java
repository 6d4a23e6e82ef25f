/*
 * Builds the parts of a chat's last-message preview: an optional sender prefix, a body text that
 * falls back to a label for the media type or service action, and a timestamp whose format depends
 * on how close it is to today. Message and user fields are read from JSON through Api.str.
 */
package org.lanvizo.droid;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/** Shared helpers for chat list + chat rows. */
public class Preview {

    /**
     * These formatters are shared across calls; time() is synchronized, so only one thread uses
     * them at a time.
     */
    private static final SimpleDateFormat FMT_TIME = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat FMT_DAY  = new SimpleDateFormat("dd.MM");
    private static final SimpleDateFormat FMT_FULL = new SimpleDateFormat("dd.MM.yy");

    /** First name, else last name, else "@username", else "". */
    private static String senderName(JSONObject users, String uid) {
        JSONObject u = users == null ? null : users.optJSONObject(uid);
        if (u == null) return "";
        String name = Api.str(u, "fn");
        if (name.length() == 0) name = Api.str(u, "ln");
        // The "@" form is used only when the username is non-empty, so a user with no names at all
        // yields "".
        if (name.length() == 0 && Api.str(u, "name").length() > 0) name = "@" + Api.str(u, "name");
        return name;
    }

    /**
     * "Вы: " for own messages, "Name: " for users in groups. Senders with a
     * missing or negative from_id get no prefix.
     */
    public static String prefix(Context c, boolean group, JSONObject last, JSONObject users) {
        if (last == null) return "";
        if (last.optBoolean("out", false)) return c.getString(R.string.preview_you) + " ";
        if (group) {
            String from = Api.str(last, "from_id");
            // from_id is read as a string, so a negative id such as "-5" is caught by its leading
            // minus sign.
            if (from.length() > 0 && !from.startsWith("-")) {
                String name = senderName(users, from);
                if (name.length() > 0) return name + ": ";
            }
        }
        return "";
    }

    /**
     * Preview text. Messages without text show a generic label for their
     * media type; service messages (with "act") show a service label.
     */
    public static String text(Context c, JSONObject last) {
        if (last == null) return "";

        // Newlines become spaces, and a text of only whitespace trims to empty and falls through
        // to the labels.
        String msg = Api.str(last, "text").replace('\n', ' ').trim();
        if (msg.length() > 0) return msg;

        JSONObject media = last.optJSONObject("media");
        if (media != null) {
            String type = Api.str(media, "type");
            int id;
            if ("photo".equals(type)) id = R.string.preview_photo;
            else if ("document".equals(type)) {
                // Voice is checked before audio, so a document flagged as both gets the voice
                // label.
                if (media.optBoolean("voice", false)) id = R.string.preview_voice;
                else if (media.optBoolean("audio", false)) id = R.string.preview_audio;
                else id = R.string.preview_file;
            } else if ("webpage".equals(type)) id = R.string.preview_link;
            else if ("geo".equals(type)) id = R.string.preview_location;
            else if ("poll".equals(type)) id = R.string.preview_poll;
            else id = R.string.preview_media;
            return c.getString(id);
        }

        // The service label is chosen only when there is neither text nor media.
        if (last.has("act")) return c.getString(R.string.preview_service);
        return c.getString(R.string.preview_media);
    }

    public static synchronized String time(long ts) {
        if (ts <= 0) return "";
        // ts is in seconds; multiplying by 1000L keeps the milliseconds in long arithmetic.
        Date d = new Date(ts * 1000L);
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTime(d);
        // The year is compared first because DAY_OF_YEAR alone would match the same date in
        // another year, which gets the dd.MM.yy form instead.
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
                return FMT_TIME.format(d);
            return FMT_DAY.format(d);
        }
        return FMT_FULL.format(d);
    }

}
