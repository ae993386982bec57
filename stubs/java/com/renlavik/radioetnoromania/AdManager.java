/*
 * Stand-in for the ad service that the station screens load banner ads from, which is not rebuilt
 * here: it has the members the screens call and shows no ad.
 */
package com.renlavik.radioetnoromania;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
  private AdManager() {
  }

  /** Would load a banner ad into the screen's ad container; shows none. */
  public static void loadBanner(Activity activity, LinearLayout container) {
  }

  /** Would resume the ads of a screen that comes back; there are none. */
  public static void resume() {
  }
}
