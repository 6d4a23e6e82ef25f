package org.lanvizo.droid;

/** One row of the chat list (and, through TopicItem, of a forum's topic list). */
public class ChatItem {

    public String id = "";
    public String title = "";
    public boolean hasPhoto, forum, pinned, muted;

    // Avatar shape: square for forums, worked out once when the row is first bound.
    public boolean square, squareChecked;

    public int unread;
    public String unreadText = "0";

    // The last message: time, sender prefix ("You: ", "Name: " or ""), text, and the two joined.
    public boolean hasMsg;
    public String time = "";
    public String previewPrefix = "";
    public String preview = "";
    public String line = "";

    // Request state of the last message; never stored.
    public boolean msgFresh, msgRequested;
    public long failAt;

    // Position in the list on screen, -1 while in none.
    public int index = -1;

    public void setUnread(int n) {
        unread = n;
        unreadText = String.valueOf(n);
    }

    /** The prefix already ends with its separator, so the two are simply joined. */
    public void buildLine() {
        line = previewPrefix + preview;
    }
}
