/*
 * A parameterized Robolectric test runs every test once for each station class that the launcher's
 * station_classes array lists. Each run clicks the station in the launcher and checks that the
 * started intent names a class in this package with exactly that name. It then builds that
 * activity from the intent and waits until the playlist shows two rows and has been saved. The
 * helpers row, choose, offers and trackInfo drive the rows and their dialogs, always reading
 * ShadowDialog's latest dialog. The station is put back on Host.server before and after each test,
 * so a remove in one test does not carry over to the next.
 */
package com.renlavik.radioetnoromania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Every job of every station the launcher lists, run from the launcher through the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

  /** The stations of the launcher's list (res/values/arrays.xml, station_classes). */
  @Parameters(name = "{0}")
  public static List<Object[]> stations() throws Exception {
    // The path is relative to the working directory, so the runner must start in the module
    // folder.
    String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
    // (?s) lets the dot cross line breaks, and the lazy .*? stops at the first closing tag, so
    // only this array's items are taken.
    Matcher list = Pattern.compile("(?s)<string-array name=\"station_classes\">(.*?)</string-array>").matcher(arrays);
    List<Object[]> stations = new ArrayList<>();
    // If the array is missing, no parameters come back and nothing runs.
    if (list.find()) {
      // \w+ takes only plain class names, so an item with dots or a resource reference is skipped.
      Matcher item = Pattern.compile("<item>(\\w+)</item>").matcher(list.group(1));
      while (item.find()) {
        stations.add(new Object[] {item.group(1)});
      }
    }
    return stations;
  }

  private final String station;
  private final String live;
  private final String recording;
  private ActivityController<? extends Activity> controller;
  private Activity screen;

  public StationTest(String station) {
    this.station = station;
    // StreamServer.title puts a space between the letters and the digits, so Radio142478 gives
    // "Radio 142478 live" and "Radio 142478 recording", the titles the served playlist uses.
    String title = StreamServer.title(station);
    live = title + " live";
    recording = title + " recording";
  }

  @Before
  public void openFromLauncher() throws Exception {
    Host.boot();
    // This undoes any remove left over from an earlier run.
    Host.server.putBack(station);
    open();
  }

  /** The screen leaves as on a device, and so hears none of the broadcasts of later tests. */
  @After
  public void putBack() {
    controller.pause().stop().destroy();
    Host.server.putBack(station);
  }

  /** Opens the station from the launcher, over the screen opened before, and waits for its playlist. */
  private void open() throws Exception {
    // open can be called again partway through a test, so the earlier screen is taken down first
    // and never receives broadcasts alongside the new one.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView stations = (ListView) launcher.findViewById(R.id.station_list);
    // The title resource is found by the name station + "_activity_title"; if no such resource
    // exists, the id is 0 and getString throws.
    String title = launcher.getString(launcher.getResources().getIdentifier(station + "_activity_title", "string", launcher.getPackageName()));
    // Every matching item is clicked. With no match, no activity starts, and the intent read below
    // is null.
    for (int i = 0; i < stations.getCount(); i++) {
      if (title.equals(stations.getItemAtPosition(i))) {
        shadowOf(stations).performItemClick(i);
      }
    }
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    assertEquals(getClass().getPackage().getName() + "." + station, intent.getComponent().getClassName());
    // asSubclass throws if the named class is not an Activity.
    controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    screen = controller.get();
    // The two rows are the playlist's live stream and its recorded file.
    Host.waitFor(() -> rows().getChildCount() == 2);
    // The manager saves the expanded list after it has sent it.
    Host.waitFor(() -> new File(screen.getFilesDir(), station + "_playlist.json").length() > 0);
  }

  private RecyclerView rows() {
    // The view is looked up on each call, so after a later open() it reads the new screen.
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private View row(String title) {
    // Rows fill in asynchronously, so the lookup waits for both before searching the laid-out
    // children.
    Host.waitFor(() -> rows().getChildCount() == 2);
    for (int i = 0; i < rows().getChildCount(); i++) {
      View row = rows().getChildAt(i);
      if (title.equals(text(row, R.id.row_title))) {
        return row;
      }
    }
    throw new AssertionError("no row " + title);
  }

  private static String text(View parent, int id) {
    TextView view = (TextView) parent.findViewById(id);
    // A hidden view reads as "", so tests can check that a field is empty or not shown with one
    // equality.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  /** Long-presses the row and chooses the action of its context menu. */
  private void choose(String rowTitle, int action) {
    // The long click must be handled, and it must leave the context menu as the latest dialog, a
    // framework AlertDialog.
    assertTrue(row(rowTitle).performLongClick());
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    String title = screen.getString(action);
    for (int i = 0; i < items.getCount(); i++) {
      // Items are compared through toString because the adapter may hold CharSequences rather than
      // Strings.
      if (title.equals(items.getItemAtPosition(i).toString())) {
        shadowOf(items).performItemClick(i);
        return;
      }
    }
    throw new AssertionError(rowTitle + " offers no " + title);
  }

  private boolean offers(String rowTitle, int action) {
    // Unlike choose, this does not assert the click. It dismisses the menu afterwards, so the next
    // lookup reads a fresh dialog.
    row(rowTitle).performLongClick();
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    boolean found = false;
    for (int i = 0; i < items.getCount(); i++) {
      found |= screen.getString(action).equals(items.getItemAtPosition(i).toString());
    }
    ShadowDialog.getLatestDialog().dismiss();
    return found;
  }

  /** The track info dialog's view once it shows. */
  private View trackInfo(String rowTitle) {
    choose(rowTitle, R.string.audio_context_menu_track_info);
    // The context menu stays the latest dialog until the track info opens, so the wait holds out
    // for a support-library AlertDialog that is showing and has inflated title_text.
    assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
        && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  private static AudioService player() {
    // This is null until the service has started, which is why the waits check player() != null
    // first.
    return Host.service(AudioService.class);
  }

  private boolean playing(String title) {
    // Playing counts only when the service plays, the track title is shown and the pause button is
    // visible, all together.
    return Host.waitFor(() -> player() != null && player().isPlaying()
        && title.equals(((TextView) screen.findViewById(R.id.track_title)).getText().toString())
        && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
  }

  @Test
  public void playlistIsExpandedSavedAndReloadedWhileFresh() throws Exception {
    // The order matches the playlist file: the live stream first, then the recording.
    assertEquals(live, text(rows().getChildAt(0), R.id.row_title));
    assertEquals(recording, text(rows().getChildAt(1), R.id.row_title));
    // With the stand-in off the air, the list can only come from the saved file.
    Host.server.remove(station);
    open();
    assertEquals(2, rows().getChildCount());
  }

  @Test
  public void aStaleSavedPlaylistIsExpandedAgain() throws Exception {
    File saved = new File(screen.getFilesDir(), station + "_playlist.json");
    String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
    // A timestamp of 0 makes the saved file old. Renaming the recording to "stale title" means row
    // 1 shows the real title only if the playlist was expanded again.
    Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":0")
        .replace(recording, "stale title").getBytes("UTF-8"));
    open();
    assertTrue(Host.waitFor(() -> recording.equals(text(rows().getChildAt(1), R.id.row_title))));
  }

  @Test
  public void aFailedExpansionEndsTheRefreshProgress() {
    Menu menu = shadowOf(screen).getOptionsMenu();
    // The expansion is made to fail. The refresh action view must still collapse, and the two rows
    // already loaded must stay.
    Host.server.remove(station);
    screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
    assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
    assertTrue(Host.waitFor(() -> !MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh))));
    assertEquals(2, rows().getChildCount());
  }

  @Test
  public void tappingATrackPlaysItAndPauseAndStopWork() {
    row(recording).performClick();
    assertTrue(playing(recording));
    screen.findViewById(R.id.pause).performClick();
    assertTrue(Host.waitFor(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE));
    screen.findViewById(R.id.play).performClick();
    assertTrue(playing(recording));
    screen.findViewById(R.id.stop).performClick();
    assertTrue(Host.waitFor(() -> player().isStopped() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE));
  }

  @Test
  public void leavingAndComingBackKeepsThePlayback() {
    row(live).performClick();
    assertTrue(playing(live));
    // The activity is paused and stopped but not destroyed, as when the user leaves and comes
    // back, and playback must survive this.
    controller.pause().stop();
    controller.restart().resume();
    assertTrue(playing(live));
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsTheStationsStatus() {
    View info = trackInfo(live);
    // The title joins the live entry with the song title from the status line, which is the
    // recording's title.
    assertTrue(text(info, R.id.title_text).startsWith(live));
    assertTrue(text(info, R.id.title_text).endsWith(recording));
    // The status line carries StreamServer.MAX_LISTENERS (500) in its max field, and the dialog
    // formats it through metadata_max_listeners.
    assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
  }

  @Test
  public void trackInfoOfTheRecordedFileShowsItsTags() {
    View info = trackInfo(recording);
    assertEquals(recording, text(info, R.id.title_text));
    assertEquals(StreamServer.title(station), text(info, R.id.artist_text));
    assertEquals(StreamServer.title(station) + " archive", text(info, R.id.album_text));
    // "2020" is the TYER frame that StreamServer.id3 writes into the recorded file.
    assertEquals("2020", text(info, R.id.year_text));
  }

  @Test
  public void aStreamWhoseStatusFailedShowsItsTitleAloneAndIsNotAskedAgain() {
    // The first status request is closed unanswered. Once the station is back on the air, the
    // shoutcast text must stay empty, so the failure is remembered and not retried.
    Host.server.remove(station);
    View info = trackInfo(live);
    assertEquals(live, text(info, R.id.title_text));
    assertEquals("", text(info, R.id.shoutcast_text));
    ShadowDialog.getLatestDialog().dismiss();
    Host.server.putBack(station);
    info = trackInfo(live);
    assertEquals("", text(info, R.id.shoutcast_text));
  }

  @Test
  public void shareSendsTheTrackAndItsAddress() {
    choose(recording, R.string.audio_context_menu_share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(screen.getString(R.string.listening_to, recording + " " + uri("recorded.mp3")), sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  private String uri(String file) {
    return "http://localhost:" + screen.getResources().getInteger(R.integer.stream_server_port) + "/" + station + "/" + file;
  }

  /** The alarm entry is turned off in the app's configuration; the test turns it on. */
  @Test
  public void theRecordedFileBecomesTheAlarmSoundAndTheLiveStreamIsRefused() throws Exception {
    // Only fields declared on the station's own class are searched. Every boolean whose name
    // contains "alarm" is set to true.
    for (Field field : screen.getClass().getDeclaredFields()) {
      if (field.getType() == boolean.class && field.getName().toLowerCase().contains("alarm")) {
        field.setAccessible(true);
        field.setBoolean(screen, true);
      }
    }
    // The write permission and mounted external storage are set up before choosing the alarm
    // sound.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    choose(live, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    choose(recording, R.string.audio_context_menu_alarm_sound);
    assertTrue(Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
    try (InputStream sound = screen.getContentResolver().openInputStream(alarm)) {
      // The copied sound must be as long as the served file: the ID3 tag plus 1149 frames of 417
      // bytes (144*128000/44100 rounded down), which is 479133 bytes of frames.
      assertEquals(Host.read(uri("recorded.mp3")).length, sound.available());
    }
  }

  @Test
  public void downloadAndPlayCachesTheFileAndPlaysTheCopyWhichRemoveDeletes() {
    choose(recording, R.string.audio_context_menu_download_and_play);
    // Once it is no longer streaming, the player is playing the downloaded copy.
    assertTrue(Host.waitFor(() -> player() != null && player().isPlaying() && !player().isStreaming()));
    // The cache map named audio_cache.dat maps the file's URL to the path of its local copy.
    File copy = new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(uri("recorded.mp3")));
    assertTrue(copy.isFile());
    choose(recording, R.string.audio_context_menu_remove_from_cache);
    assertTrue(Host.waitFor(() -> !copy.exists()));
    // After the copy is gone, the menu must stop offering its removal.
    assertFalse(offers(recording, R.string.audio_context_menu_remove_from_cache));
  }

  @Test
  public void aCancelledDownloadIsOfferedTheQueueAgainAndAQueuedOneItsRemoval() {
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    String file = uri("recorded.mp3");
    // The state is set on the map directly, without any download, to check which menu entries each
    // state brings.
    cache.setState(file, CacheItem.CacheState.CANCELLED);
    assertTrue(offers(recording, R.string.audio_context_menu_add_to_queue));
    cache.setState(file, CacheItem.CacheState.QUEUED);
    assertFalse(offers(recording, R.string.audio_context_menu_add_to_queue));
    assertTrue(offers(recording, R.string.audio_context_menu_remove_from_queue));
    // The map outlives the test: the next one finds the file out of the queue.
    cache.setState(file, CacheItem.CacheState.NONE);
  }

  @Test
  public void optionsSetShuffleAndRepeatAndRefreshExpandsAgain() throws Exception {
    row(live).performClick();
    assertTrue(playing(live));
    Menu menu = shadowOf(screen).getOptionsMenu();
    // Menu items are sent straight to onOptionsItemSelected, and the modes are read back from the
    // service.
    screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
    File saved = new File(screen.getFilesDir(), station + "_playlist.json");
    // Deleting the saved playlist lets the wait below tell that the refresh expanded and saved it
    // again.
    assertTrue(saved.delete());
    screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
    assertTrue(Host.waitFor(() -> saved.isFile() && !MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh))));
  }

  @Test
  public void openingTheStationAgainKeepsItsTrackPlayingAndTheShuffleChosen() throws Exception {
    row(recording).performClick();
    assertTrue(playing(recording));
    screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on));
    // Reopening from the launcher builds a new screen, yet the service must still hold the track
    // and the shuffle mode.
    open();
    assertTrue(playing(recording));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
  }

  @Test
  public void upReturnsToTheLauncher() {
    // The Up button must start the launcher and finish this screen.
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
