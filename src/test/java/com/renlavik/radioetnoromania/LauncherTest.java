/*
 * Builds the launcher screen through its lifecycle and checks its title and that its station list
 * shows one row per entry of the station_classes array.
 */
package com.renlavik.radioetnoromania;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Test
  public void opensWithItsTitleAndTheStationList() {
    // setup() runs create, start and resume, so the list is filled before it is counted.
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("Radio Etno Romania", launcher.getTitle().toString());
    ListView list = (ListView) launcher.findViewById(R.id.station_list);
    assertEquals(launcher.getResources().getStringArray(R.array.station_classes).length, list.getCount());
  }
}
