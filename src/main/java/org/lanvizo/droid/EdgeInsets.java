package org.lanvizo.droid;

import android.app.Activity;

/** Odsazení obsahu od systémových lišt; řešeno jen od API 30. */
public class EdgeInsets {

  /**
   * Below API 30 this does nothing.
   */
  public static void apply(Activity a) {
    if (Api.sdkLevel() >= 30) EdgeInsetsApi30.apply(a);
  }
}
