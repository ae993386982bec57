/*
 * Builds small playlists of file tracks and checks that a save loads back with its index, modes
 * and author, that a cut-off file makes load throw IOException, that COMPLETED ends an in-order
 * list unless repeat says otherwise while MANUAL wraps, and that shuffle visits each index once.
 */
package com.renlavik.radioetnoromania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the stations' playlists rest on: the saved file, and the order of shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private static Playlist playlist(int size) {
    String[] files = new String[size];
    String[] titles = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "http://localhost/" + i + ".mp3";
      titles[i] = "Track " + i;
      types[i] = "file";
    }
    return new Playlist.PlaylistExpander("station", "Station").addTracks(files, titles, new String[0], types).build();
  }

  @Test
  public void aSavedPlaylistLoadsBackAndAnUnreadableFileFails() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    Playlist saved = playlist(3);
    saved.setCurrentIndex(2);
    saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    saved.author = "Author";
    new Playlist.PlaylistLoader(saved).save(context, "saved.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    Playlist loaded = loader.load(context, "saved.json");
    assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    assertTrue(loaded.isSameAs(saved));
    assertEquals(saved.size(), loaded.size());
    assertEquals("Track 1", loaded.getItem(1).title);
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    assertEquals("Author", loaded.author);

    // An object cut off after its first key is not valid JSON, so load has to throw IOException
    // rather than return a partial list.
    try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
      out.write("{\"items\":".getBytes("UTF-8"));
    }
    try {
      new Playlist.PlaylistLoader().load(context, "broken.json");
      fail();
    } catch (IOException expected) {
      // The manager reports ERROR_LOADING.
    }
  }

  @Test
  public void inOrderTheListEndsOrStartsAgainAsRepeatSays() {
    Playlist list = playlist(3);
    list.setCurrentIndex(2);
    // With repeat off, COMPLETED on the last of three tracks leaves no current track, shown by
    // index -1.
    list.next(Playlist.AdvanceReason.COMPLETED);
    assertEquals(-1, list.getCurrentIndex());

    list.setCurrentIndex(2);
    // A MANUAL step from index 2 wraps to 0 even without repeat, and previous from 0 wraps back to
    // 2.
    list.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, list.getCurrentIndex());
    list.previous();
    assertEquals(2, list.getCurrentIndex());

    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    list.next(Playlist.AdvanceReason.COMPLETED);
    assertEquals(0, list.getCurrentIndex());

    // ONE_TRACK keeps index 0 when a track completes, but a MANUAL step still moves on, here to 1.
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    list.next(Playlist.AdvanceReason.COMPLETED);
    assertEquals(0, list.getCurrentIndex());
    list.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(1, list.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceBeforeTheListEnds() {
    Playlist list = playlist(8);
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.setCurrentIndex(5);
    Set<Integer> played = new HashSet<>();
    played.add(5);
    // Seven COMPLETED steps after starting at 5 must each give a new index, so all eight indexes
    // are played once.
    for (int i = 1; i < 8; i++) {
      list.next(Playlist.AdvanceReason.COMPLETED);
      assertTrue(played.add(list.getCurrentIndex()));
    }
    int last = list.getCurrentIndex();
    // Going back and forward again returns to the same last track, so the shuffle order is kept;
    // one more COMPLETED then ends the list.
    list.previous();
    list.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(last, list.getCurrentIndex());
    list.next(Playlist.AdvanceReason.COMPLETED);
    assertEquals(-1, list.getCurrentIndex());
  }
}
