package org.lanvizo.droid;

import android.content.SharedPreferences;

/** SharedPreferences.Editor.apply() je až od API 9 — volat jen tam. */
class EditorApi9 {
  /**
   * Callers must check for API 9 first. apply() writes in the background, unlike commit().
   */
  static void apply(SharedPreferences.Editor e) {
    e.apply();
  }
}
