package com.renlavik.radioetnoromania;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours of a theme, such as the toolbar's, for the controls of a screen. */
public class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource a theme attribute points at, 0 when the theme sets none. */
  public static int getThemeResId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The context under a theme style, to read that style's colours. */
  public static Context getThemedContext(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's primary colour. */
  public static int getPrimaryColor(Context themed) {
    return color(themed, R.attr.colorPrimary, 0xff000000);
  }

  /** The colour of text and icons on the theme's surfaces; the given colour where it sets none. */
  public static int getTintColor(Context themed, int color) {
    return color(themed, android.R.attr.textColorPrimary, color);
  }

  private static int color(Context themed, int attr, int fallback) {
    TypedValue value = new TypedValue();
    if (!themed.getTheme().resolveAttribute(attr, value, true)) {
      return fallback;
    }
    if (value.resourceId != 0) {
      return themed.getResources().getColorStateList(value.resourceId, themed.getTheme()).getDefaultColor();
    }
    return value.data;
  }
}
