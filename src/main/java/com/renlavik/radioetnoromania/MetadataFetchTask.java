package com.renlavik.radioetnoromania;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status line, the Shoutcast "7.html" page beside the stream
 * ("current listeners,status,peak,max,unique listeners,bitrate,song title" in its body), and hands
 * it on as an {@link AudioResult}.
 */
public class MetadataFetchTask extends TrackInfoTask<String, AudioResult> {

  /** Hears the result; a failed lookup is reported as an error, then as the empty result. */
  public interface ResultListener {
    void onResult(AudioResult result);

    /**
     * Code -1: the server could not be reached, text is the stream's address; -2: the server
     * answered with an HTTP error, text is its status; -3: the answer was not a status line, text is
     * the stream's address.
     */
    default void onError(String text, int code) {
    }
  }

  private final ResultListener listener;
  private String errorText;
  private int errorCode;

  public MetadataFetchTask(ResultListener listener) {
    this.listener = listener;
  }

  /** The status page beside the stream: the stream address's last path segment is "7.html". */
  static String statusAddress(String streamAddress) {
    return streamAddress.substring(0, streamAddress.lastIndexOf('/') + 1) + "7.html";
  }

  @Override
  protected AudioResult doInBackground(String... addresses) {
    String page;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(statusAddress(addresses[0])).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // Shoutcast servers answer 7.html to browsers only.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return fail(connection.getResponseCode() + " " + connection.getResponseMessage(), -2);
        }
        page = read(connection.getInputStream());
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      return fail(addresses[0], -1);
    }
    AudioResult result = parse(page);
    return result != null ? result : fail(addresses[0], -3);
  }

  private AudioResult fail(String text, int code) {
    errorText = text;
    errorCode = code;
    return AudioResult.empty();
  }

  /** The status line in the page's body; null when the page holds none. */
  static AudioResult parse(String page) {
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    AudioResult result = new AudioResult();
    try {
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.status = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    result.songTitle = fields[6].trim();
    return result;
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  @Override
  protected void onPostExecute(AudioResult result) {
    if (errorCode != 0) {
      listener.onError(errorText, errorCode);
    }
    listener.onResult(result);
  }
}
