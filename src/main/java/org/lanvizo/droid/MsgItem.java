package org.lanvizo.droid;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

/** A flattened, display-ready message. */
public class MsgItem {

    public int id;
    public long date;
    public String time = "";
    /** Day key, for the date separator row. */
    public long dayKey;
    public boolean showDate;
    public boolean out;
    public String sender = "";
    /**
     * Opaque dark grey, in ARGB.
     */
    public int senderColor = 0xFF444444;
    public String fwd = "";
    public String quote = "";
    public CharSequence body = "";
    public int gapWidth;
    /** Parts of an album merged from several messages; null for a single one.
     *  The top-level fields hold the first part. */
    public ArrayList<Part> parts;
    /**
     * Texts of every part, parallel to parts, so body can be rebuilt after each merge.
     */
    private ArrayList<CharSequence> bodies;
    public boolean hasLinks;

    public boolean pending;
    public boolean edited;
    public boolean image;
    public int imgW;
    public int imgH;
    public boolean downloadable;
    public long fileSize;

    /** A service notice rather than a regular message. */
    public boolean service;
    public CharSequence serviceText = "";

    public boolean pinEvent;
    public String senderId = "";
    public String mediaLabel = "";
    public String fileName = "";
    public String dateLabel = "";
    public long groupKey;
    public int replyId;
    /** Reactions, parallel arrays. */
    public String[] reactEmoji;
    public CharSequence[] reactLabels;
    public int[] reactNum;
    public int reactCount;

    /**
     * Copies only the media fields; text, sender and time stay on the item.
     */
    public Part toPart() {
        Part p = new Part();
        p.id = id;
        p.image = image;
        p.w = imgW;
        p.h = imgH;
        p.downloadable = downloadable;
        p.fileName = fileName;
        p.fileSize = fileSize;
        return p;
    }

    public void merge(MsgItem m) {
        // The first merge records this item's own fields as part 0. This must happen before id,
        // time and body are overwritten below.
        if (parts == null) {
            parts = new ArrayList<Part>();
            parts.add(toPart());
            bodies = new ArrayList<CharSequence>();
            bodies.add(body);
        }
        parts.add(m.toPart());
        bodies.add(m.body);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Parts are joined in merge order. Empty texts are skipped, so "a", "", "b" gives "a\nb".
        for (int i = 0; i < bodies.size(); i++) {
            CharSequence b = bodies.get(i);
            if (b == null || b.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(b);
        }
        body = sb;
        // The album has links if any part has.
        hasLinks = hasLinks || m.hasLinks;
        // any file in the album means the whole of it can be downloaded
        downloadable = downloadable || m.downloadable;
        // takes the id and time of the last merged part
        id = m.id;
        time = m.time;
    }

    public static class Part {
        public int id;
        public boolean image;
        public int w, h;
        public boolean downloadable;
        public String fileName = "";
        public long fileSize;
    }
}
