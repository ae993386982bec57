package com.renlavik.radioetnoromania;

import android.app.Activity;
import android.content.pm.PackageManager;

/** The label a screen is known by: its own label in the manifest, else the app's. */
public class AppLabels {
  private AppLabels() {
  }

  /** The string resource id of the activity's label. */
  public static int getLabelId(Activity activity) {
    try {
      int label = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
      return label != 0 ? label : activity.getApplicationInfo().labelRes;
    } catch (PackageManager.NameNotFoundException e) {
      return activity.getApplicationInfo().labelRes;
    }
  }

  /** The label with that id; the app's name for -1. */
  public static String getLabel(Activity activity, int labelId) {
    return activity.getString(labelId != -1 ? labelId : activity.getApplicationInfo().labelRes);
  }
}
