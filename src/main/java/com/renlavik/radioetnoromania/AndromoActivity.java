package com.renlavik.radioetnoromania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen of the app: sets the content view through the {@link #setContentView()}
 * hook, sets up the toolbar (the AppCompat action bar) with Up to the parent screen, and calls the
 * colour and ad hooks that the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether an activity runs under a theme style, by the name of its theme. */
  public static class ThemeChecker {
    public boolean check(Activity activity, String style) {
      int theme;
      try {
        theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
      return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(style);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (!isToolbarEnabled()) {
        actionBar.hide();
      }
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The toolbar's colours, from its theme: its primary colour and the colour of text on it.
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    Context toolbar = toolbarTheme != 0 ? ThemeUtils.getThemedContext(this, toolbarTheme) : this;
    onToolbarSwatchReady(ThemeUtils.getPrimaryColor(toolbar), ThemeUtils.getTintColor(toolbar, -1));
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      String[] parents = getParentClassNamesArray();
      if (parents.length > 0) {
        Intent intent = new Intent().setClassName(this, parents[0]);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /** The screens' options menu: the menu they inflated is shown as it stands. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    return super.onCreateOptionsMenu(menu);
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  /** Sets this screen's layout; called from onCreate. */
  protected abstract void setContentView();

  protected void onToolbarSwatchReady(int color, int textColor) {
  }

  public void onDelayedAdLoad() {
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }
}
