package org.lanvizo.droid;

/** The peer info screen, opened from a chat header. */
public class ChatInfoActivity extends BaseActivity {
}
