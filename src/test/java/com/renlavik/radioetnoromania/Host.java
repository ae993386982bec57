package com.renlavik.radioetnoromania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the system's part under Robolectric, and no more: starts the stand-in stream server,
 * delivers startService intents to the real services and connects bindService to their binders
 * (the shadow {@link Services}, named in robolectric.properties), lets the shadow MediaPlayer and
 * MediaMetadataRetriever read what a device would read from the stand-in's files, and idles the
 * main looper while background work finishes.
 */
public final class Host {
  static StreamServer server;
  private static Object application;
  private static final Map<ComponentName, Service> services = new HashMap<>();
  private static final Set<ComponentName> started = new HashSet<>();
  private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
  private static int startId;

  private Host() {}

  /** Starts the stand-in (once) and the media readers; call before the app runs. */
  static void boot() throws IOException {
    if (server == null) {
      server = new StreamServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.stream_server_port));
    }
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      byte[] data = read(location(source));
      // A stream that announces itself (ICY) has no end; a file lasts as long as its frames.
      int duration = data == null ? 0 : isLive(location(source)) ? Integer.MAX_VALUE : frames(data) * 1152 * 1000 / 44100;
      return new ShadowMediaPlayer.MediaInfo(duration, 50);
    });
    // Each test's app starts as a new process, as on a device: the screens of earlier tests,
    // still registered with the last process's broadcast manager, hear nothing of this one.
    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Idles the main looper, letting time pass, until the condition holds; false after 10 s. */
  static boolean waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return false;
  }

  /** The running instance of a service class, or null. */
  static <S extends Service> S service(Class<S> type) {
    reset();
    return type.cast(services.get(new ComponentName(RuntimeEnvironment.getApplication(), type)));
  }

  private static synchronized void reset() {
    if (application != RuntimeEnvironment.getApplication()) {
      application = RuntimeEnvironment.getApplication();
      services.clear();
      started.clear();
      connections.clear();
    }
  }

  private static synchronized Service instance(ComponentName component, Intent intent) {
    reset();
    Service service = services.get(component);
    if (service == null) {
      try {
        Class<? extends Service> type = Class.forName(component.getClassName(), true,
            RuntimeEnvironment.getApplication().getClassLoader()).asSubclass(Service.class);
        // Not create(), which idles the main looper: a start request posted after this one would
        // run first, on a second instance.
        service = Robolectric.buildService(type, intent).get();
        service.onCreate();
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(e);
      }
      services.put(component, service);
    }
    return service;
  }

  private static void post(Runnable work) {
    new Handler(Looper.getMainLooper()).post(work);
  }

  /** The system's side of Context's service calls: real services, called on the main thread. */
  @Implements(className = "android.app.ContextImpl")
  public static class Services extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
      final Intent copy = new Intent(intent);
      post(() -> {
        synchronized (Host.class) {
          started.add(copy.getComponent());
        }
        instance(copy.getComponent(), copy).onStartCommand(copy, 0, ++startId);
      });
      return intent.getComponent();
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
      return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
      synchronized (Host.class) {
        started.remove(intent.getComponent());
      }
      post(() -> release(intent.getComponent()));
      return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
      final Intent copy = new Intent(intent);
      synchronized (Host.class) {
        Host.reset(); // not ShadowContextImpl.reset(), which the shadow inherits
        connections.put(connection, intent.getComponent());
      }
      post(() -> {
        synchronized (Host.class) {
          if (connections.get(connection) == null) {
            return;
          }
        }
        connection.onServiceConnected(copy.getComponent(), instance(copy.getComponent(), copy).onBind(copy));
      });
      return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
      ComponentName component;
      synchronized (Host.class) {
        component = connections.remove(connection);
      }
      if (component != null) {
        post(() -> release(component));
      }
    }
  }

  /**
   * Managed dialogs as on a device: onPrepareDialog runs on every showDialog, not only the first,
   * and removeDialog dismisses the dialog it forgets.
   */
  @Implements(Activity.class)
  public static class Dialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      Dialog dialog = getDialogById(id);
      if (dialog == null) {
        return super.showDialog(id, args);
      }
      try {
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
        prepare.setAccessible(true);
        prepare.invoke(realActivity, id, dialog, args);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      dialog.show();
      return true;
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
      Dialog dialog = getDialogById(id);
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      super.removeDialog(id);
    }
  }

  /** A service that is neither started nor bound any longer is destroyed, as on a device. */
  private static void release(ComponentName component) {
    Service service;
    synchronized (Host.class) {
      if (started.contains(component) || connections.containsValue(component)) {
        return;
      }
      service = services.remove(component);
    }
    if (service != null) {
      service.onDestroy();
    }
  }

  /** MediaMetadataRetriever reads the tags of the stand-in's files (and of cached copies). */
  @Implements(MediaMetadataRetriever.class)
  public static class Tags extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
      readTags(path);
      super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
      readTags(uri);
      super.setDataSource(uri, headers);
    }
  }

  private static void readTags(String location) {
    byte[] data = read(location);
    if (data == null) {
      throw new IllegalArgumentException("cannot read " + location);
    }
    int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
    String[] frameIds = {"TIT2", "TPE1", "TALB", "TYER"};
    Map<String, String> tags = id3(data);
    for (int i = 0; i < keys.length; i++) {
      if (tags.containsKey(frameIds[i])) {
        ShadowMediaMetadataRetriever.addMetadata(location, keys[i], tags.get(frameIds[i]));
      }
    }
    ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_DURATION,
        String.valueOf(frames(data) * 1152 * 1000 / 44100));
  }

  /** The text frames of an ID3v2.3 tag at the start of the data. */
  static Map<String, String> id3(byte[] data) {
    Map<String, String> tags = new HashMap<>();
    if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
      return tags;
    }
    int end = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
    for (int at = 10; at + 10 <= end && data[at] != 0; ) {
      int size = (data[at + 4] & 0xFF) << 24 | (data[at + 5] & 0xFF) << 16 | (data[at + 6] & 0xFF) << 8 | (data[at + 7] & 0xFF);
      tags.put(new String(data, at, 4, StandardCharsets.ISO_8859_1),
          new String(data, at + 11, size - 1, StandardCharsets.ISO_8859_1));
      at += 10 + size;
    }
    return tags;
  }

  /** How many MPEG frames (0xFFFB headers at frame steps) follow the tag. */
  static int frames(byte[] data) {
    int at = data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3'
        ? 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F)) : 0;
    int count = 0;
    for (; at + 1 < data.length && (data[at] & 0xFF) == 0xFF && (data[at + 1] & 0xE0) == 0xE0; at += StreamServer.FRAME_BYTES) {
      count++;
    }
    return count;
  }

  private static String location(DataSource source) {
    try {
      Field field = DataSource.class.getDeclaredField("dataSource");
      field.setAccessible(true);
      return (String) field.get(source);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean isLive(String location) {
    try {
      return location.startsWith("http") && new URL(location).openConnection().getHeaderField("icy-name") != null;
    } catch (IOException e) {
      return false;
    }
  }

  /** The bytes at an http address or a file path; null where nothing answers. */
  static byte[] read(String location) {
    try {
      InputStream in;
      if (location.startsWith("http")) {
        URLConnection connection = new URL(location).openConnection();
        in = connection.getInputStream();
      } else {
        in = new FileInputStream(new File(location.replaceFirst("^file://", "")));
      }
      try (InputStream stream = in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
        return out.toByteArray();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
