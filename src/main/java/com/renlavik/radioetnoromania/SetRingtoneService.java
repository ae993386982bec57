package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its file (a bundled asset,
 * the cached download, or else the file at its address) into the media store's sounds of that
 * type and makes it the default, then answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
  static final String PREFIX = "com.renlavik.radioetnoromania.SetRingtoneService.";
  static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ERROR = PREFIX + "ERROR";
  static final String EXTRA_URI = PREFIX + "URI";
  static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
  /** The cache map that the station screens switch the audio cache to. */
  private static final String CACHE_FILE = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent answer;
    try {
      if (item == null || item.type.isLiveStream()) {
        throw new IOException("Only a recorded track can be set as a sound");
      }
      Uri uri = store(item, intent.getStringExtra(AUDIO_FOLDER), type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      answer = new Intent(RINGTONE_SET).putExtra(EXTRA_URI, uri.toString());
    } catch (IOException | RuntimeException e) {
      answer = new Intent(ERROR).putExtra(EXTRA_MESSAGE, e.getMessage());
    }
    answer.addCategory(Intent.CATEGORY_DEFAULT).putExtra(RINGTONE_TYPE, type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  /**
   * Adds a copy of the track's file to the media store, in the public folder of the sound type: a
   * file written there before Android 10, an entry written through the media store from then on.
   */
  private Uri store(AudioItem item, String folder, int type) throws IOException {
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    Uri uri;
    if (Build.VERSION.SDK_INT >= 29) {
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        throw new IOException("The media store did not take " + name);
      }
      InputStream in = null;
      try {
        in = open(item, folder);
        copy(in, getContentResolver().openOutputStream(uri));
      } catch (IOException | RuntimeException e) {
        if (in != null) {
          in.close();
        }
        getContentResolver().delete(uri, null, null);
        throw e;
      }
    } else {
      File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
      if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
        throw new IOException("Cannot make " + target.getParent());
      }
      InputStream in = open(item, folder);
      try {
        copy(in, new FileOutputStream(target));
      } catch (IOException | RuntimeException e) {
        in.close();
        throw e;
      }
      values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
      uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
      if (uri == null) {
        throw new IOException("The media store did not take " + target);
      }
    }
    return uri;
  }

  /** The track's file: the bundled asset, the cached download, or else the file at its address. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
    if (item.isAsset()) {
      return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
      return new FileInputStream(cache.getPath(item.uri));
    }
    return new URL(item.uri).openStream();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
