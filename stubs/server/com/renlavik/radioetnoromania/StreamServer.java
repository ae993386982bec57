/*
 * Stand-in for the stations' Shoutcast-style stream servers, which can't be had here: a small HTTP
 * server on this machine. For a station name NAME it serves, computed from the request:
 *   /NAME/playlist.m3u  the station's playlist file: its live stream and its one recorded file
 *   /NAME/live          the live stream: MPEG audio frames under ICY headers
 *   /NAME/7.html        the status line: listeners,status,peak,max,unique,bitrate,song title
 *   /NAME/recorded.mp3  the recorded file: an ID3v2.3 tag (title, artist, album, year) and frames
 * Anything else answers 404; a station taken off the air with remove(NAME) answers nothing, as an
 * unreachable server.
 */
package com.renlavik.radioetnoromania;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
  /** 128 kbit/s, 44.1 kHz MPEG-1 layer III: 417 bytes a frame, 38.28 frames a second. */
  static final int BITRATE = 128;
  static final int FRAME_BYTES = 144 * BITRATE * 1000 / 44100;
  static final int RECORDED_FRAMES = 1149;
  static final int MAX_LISTENERS = 500;

  private final HttpServer server;
  private final Set<String> removed = new HashSet<String>();
  private final Map<String, Integer> listeners = new HashMap<String, Integer>();
  private final Map<String, Integer> peaks = new HashMap<String, Integer>();
  private final Map<String, Set<String>> uniqueListeners = new HashMap<String, Set<String>>();

  public StreamServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** Takes a station off the air: every path of it closes unanswered until put back. */
  public synchronized void remove(String station) {
    removed.add(station);
  }

  public synchronized void putBack(String station) {
    removed.remove(station);
  }

  /** The plain station title, "Radio 142478" for Radio142478. */
  static String title(String station) {
    return station.replaceFirst("^([A-Za-z]+)(\\d+)$", "$1 $2");
  }

  static String songTitle(String station) {
    return title(station) + " recording";
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().split("/");
    String station = parts.length == 3 ? parts[1] : "";
    String file = parts.length == 3 ? parts[2] : "";
    synchronized (this) {
      if (removed.contains(station)) {
        exchange.close();
        return;
      }
      if (!station.matches("[A-Za-z]+\\d+")) {
        file = "";
      }
    }
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + station + "/";
    switch (file) {
      case "playlist.m3u":
        send(exchange, "audio/x-mpegurl", ("#EXTM3U\n"
            + "#EXTINF:-1," + title(station) + " live\n" + base + "live\n"
            + "#EXTINF:" + RECORDED_FRAMES * 1152 / 44100 + "," + songTitle(station) + "\n" + base + "recorded.mp3\n")
            .getBytes(StandardCharsets.UTF_8));
        break;
      case "live":
        tuneIn(station, exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().add("icy-name", title(station));
        exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
        send(exchange, "audio/mpeg", frames(2 * 38));
        break;
      case "7.html":
        send(exchange, "text/html", status(station).getBytes(StandardCharsets.UTF_8));
        break;
      case "recorded.mp3":
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id3(songTitle(station), title(station), title(station) + " archive", "2020"));
        out.write(frames(RECORDED_FRAMES));
        send(exchange, "audio/mpeg", out.toByteArray());
        break;
      default:
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        break;
    }
  }

  private synchronized void tuneIn(String station, String address) {
    Integer count = listeners.get(station);
    count = count == null ? 1 : count + 1;
    listeners.put(station, count);
    Integer peak = peaks.get(station);
    peaks.put(station, peak == null ? count : Math.max(peak, count));
    if (!uniqueListeners.containsKey(station)) {
      uniqueListeners.put(station, new HashSet<String>());
    }
    uniqueListeners.get(station).add(address);
  }

  private synchronized String status(String station) {
    Integer count = listeners.get(station);
    Integer peak = peaks.get(station);
    Set<String> unique = uniqueListeners.get(station);
    return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
        + (count == null ? 0 : count) + ",1," + (peak == null ? 0 : peak) + "," + MAX_LISTENERS + ","
        + (unique == null ? 0 : unique.size()) + "," + BITRATE + "," + songTitle(station) + "</body></html>";
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Silent frames, each with the MPEG-1 layer III, 128 kbit/s, 44.1 kHz header. */
  static byte[] frames(int count) {
    byte[] data = new byte[count * FRAME_BYTES];
    for (int i = 0; i < count; i++) {
      data[i * FRAME_BYTES] = (byte) 0xFF;
      data[i * FRAME_BYTES + 1] = (byte) 0xFB;
      data[i * FRAME_BYTES + 2] = (byte) 0x90;
      data[i * FRAME_BYTES + 3] = (byte) 0x00;
    }
    return data;
  }

  static byte[] id3(String title, String artist, String album, String year) throws IOException {
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year}};
    for (String[] tag : tags) {
      byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
      frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
      int size = text.length + 1;
      frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
      frames.write(text);
    }
    int size = frames.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
        (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
    frames.writeTo(out);
    return out.toByteArray();
  }
}
