/*
 * Shows each station of the station_classes array under its title and starts the activity of the
 * tapped one.
 */
package com.renlavik.radioetnoromania;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists every station by its title; a tap opens that station. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

  private String[] stations;

  @Override
  protected void setContentView() {
    setContentView(R.layout.station_list);
    stations = getResources().getStringArray(R.array.station_classes);
    String[] titles = new String[stations.length];
    for (int i = 0; i < stations.length; i++) {
      // The title comes from the string resource named after the class plus "_activity_title";
      // getIdentifier returns 0 when there is none, and getString then throws.
      titles[i] = getString(getResources().getIdentifier(stations[i] + "_activity_title", "string", getPackageName()));
    }
    ListView list = (ListView) findViewById(R.id.station_list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // List positions match array positions because titles was built in the same order.
    startActivity(new Intent().setClassName(this, getPackageName() + "." + stations[position]));
  }
}
