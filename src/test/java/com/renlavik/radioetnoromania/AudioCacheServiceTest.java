package com.renlavik.radioetnoromania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.renlavik.radioetnoromania.CacheItem.CacheState;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String AUDIO_CACHE = "audio_cache.dat";
  private static final String STATION_CACHE = "Radio142478_cache.dat";
  private static final String BROADCAST = "com.renlavik.radioetnoromania.AudioCache.broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  /** The actions of the service's broadcasts, in order. */
  private final List<String> reports = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      reports.add(intent.getAction());
    }
  };
  private String recorded;
  private String cacheName;
  private AudioCacheService service;

  /** As a station does: the service from the binder, then switchCache and requestLoad. */
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      service.switchCache(cacheName);
      service.requestLoad(STATION_CACHE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  @Before
  public void setUp() throws IOException {
    Host.boot();
    recorded = "http://localhost:" + app.getResources().getInteger(R.integer.stream_server_port) + "/Radio142478/recorded.mp3";
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(BROADCAST + action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /** The broadcast manager and the maps outlive the test's app: the next test starts clean. */
  @After
  public void tearDown() {
    app.unbindService(connection);
    assertTrue(Host.waitFor(() -> Host.service(AudioCacheService.class) == null));
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    forgetMaps();
  }

  private void forgetMaps() {
    AudioCacheService.registerCache(AUDIO_CACHE, null);
    AudioCacheService.registerCache(STATION_CACHE, null);
  }

  private AudioCacheService bind(String cacheName) {
    this.cacheName = cacheName;
    service = null;
    app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    assertTrue(Host.waitFor(() -> service != null));
    return service;
  }

  /** The service is destroyed, and its maps are gone from memory as in a new process. */
  private void unbindAndWaitForFile(String fileName) {
    app.unbindService(connection);
    assertTrue(Host.waitFor(() -> Host.service(AudioCacheService.class) == null && app.getFileStreamPath(fileName).exists()));
    forgetMaps();
  }

  private String downloadRecorded(AudioCacheService service) {
    assertTrue(service.download(recorded, false, false, null));
    assertTrue(Host.waitFor(() -> service.getItem(recorded).state == CacheState.DOWNLOADED));
    return service.getItemPath(service.getItem(recorded).fileName);
  }

  @Test
  public void downloadEndsDownloadedWithTheFileAndSendsTheAutoplayIntent() throws IOException {
    AudioCacheService service = bind(AUDIO_CACHE);
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
    assertTrue(service.download(recorded, false, true, autoplay));
    assertTrue(Host.waitFor(() -> service.getItem(recorded).state == CacheState.DOWNLOADED));
    CacheItem item = service.getItem(recorded);
    assertTrue(item.cached);
    assertArrayEquals(Host.read(recorded), Files.readAllBytes(new File(service.getItemPath(item.fileName)).toPath()));
    assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    // A second request finds the file in the cache, so no download keeps the notification up.
    assertTrue(service.download(recorded, false, false, null));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void enqueueAndDequeueMoveAnItemInAndOutOfTheQueue() {
    AudioCacheService service = bind(AUDIO_CACHE);
    // The stand-in answers no request while its lock is held, so the download is under way
    // when the cancel reaches the downloader.
    synchronized (Host.server) {
      assertTrue(service.downloadItem(recorded));
      assertEquals(CacheState.QUEUED, service.getItem(recorded).state);
      service.cancelDownload(recorded);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(Host.waitFor(() -> service.getItem(recorded).state == CacheState.CANCELLED));
    assertEquals(0, new File(service.cache.getDirectory()).list().length);
  }

  @Test
  public void deleteRemovesTheFileAndReportsIt() {
    AudioCacheService service = bind(AUDIO_CACHE);
    String path = downloadRecorded(service);
    assertTrue(service.deleteItem(recorded));
    assertTrue(Host.waitFor(() -> reports.contains(BROADCAST + "DELETED")));
    assertFalse(new File(path).exists());
    assertFalse(service.getItem(recorded).cached);
  }

  @Test
  public void aMapSavedByOneInstanceIsLoadedByTheNext() {
    // An earlier version kept the station's own map: the download is saved in it.
    downloadRecorded(bind(STATION_CACHE));
    assertTrue(Host.waitFor(() -> reports.contains(BROADCAST + "SAVED")));
    unbindAndWaitForFile(STATION_CACHE);

    // The station's map is merged into the shared one, its file deleted; the shared one is saved.
    reports.clear();
    AudioCacheService second = bind(AUDIO_CACHE);
    assertTrue(Host.waitFor(() -> reports.contains(BROADCAST + "LOADED") && !app.getFileStreamPath(STATION_CACHE).exists()));
    assertTrue(second.getItem(recorded).cached);
    unbindAndWaitForFile(AUDIO_CACHE);

    reports.clear();
    AudioCacheService third = bind(AUDIO_CACHE);
    assertTrue(Host.waitFor(() -> reports.contains(BROADCAST + "LOADED")));
    assertEquals(CacheState.DOWNLOADED, third.getItem(recorded).state);
    assertTrue(third.getItem(recorded).cached);
  }

  @Test
  public void aDownloadThatFailsEndsInTheErrorBroadcastAndLeavesNoFile() {
    AudioCacheService service = bind(AUDIO_CACHE);
    // A first start finds no shared map yet, and reports it.
    assertTrue(Host.waitFor(() -> reports.contains(BROADCAST + "ERROR")));
    // A file the stand-in does not have, and an HTML page in place of the audio.
    for (String file : new String[] {"missing.mp3", "7.html"}) {
      String uri = recorded.replace("recorded.mp3", file);
      reports.clear();
      assertTrue(service.downloadItem(uri));
      assertTrue(Host.waitFor(() -> reports.contains(BROADCAST + "ERROR")));
      assertEquals(CacheState.ERROR, service.getItem(uri).state);
    }
    // One that fails after the cache was switched to another map can be asked for again.
    String missing = recorded.replace("recorded.mp3", "missing.mp3");
    synchronized (Host.server) {
      assertTrue(service.downloadItem(missing));
      service.switchCache(STATION_CACHE);
    }
    assertTrue(Host.waitFor(() -> !service.isPending(missing)));
    assertEquals(0, new File(service.cache.getDirectory()).list().length);
  }
}
