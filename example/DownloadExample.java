/*
 * Serves two fixed binary files from a local HTTP server and runs the app's download module
 * against them or any other URL. A download call turns its JSON options into a map and hands a
 * promise to downloadFile. It then blocks on a latch until the promise settles or ten seconds
 * pass. The resolved value is read as a file path, and that file's bytes are fingerprinted and
 * compared with what the server holds for the same path.
 */
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import download.FileDownloadModule;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * "download serve": starts (once) a local server with /small.bin and /large.bin (other paths 404),
 * returns its base URL. "download <url or /path> [json options]": runs FileDownloadModule.downloadFile
 * (a path starting with / is taken on the local server) and reports how the promise settled.
 */
public final class DownloadExample {

  /**
   * Maps a path to its body. It is filled by the first serve and also used to look up the expected
   * bytes for comparison.
   */
  private static final Map<String, byte[]> served = new HashMap<>();
  private static HttpServer server;
  private static String base;

  public static String run(Context context, String rest) throws Exception {
    // A limit of two keeps a JSON options object that contains spaces in one piece.
    String[] parts = rest.trim().split("\\s+", 2);
    if (parts[0].equals("serve")) {
      return serve();
    }
    // A path starting with "/" is joined to base, which is set only once serve has run.
    String url = parts[0].startsWith("/") ? base + parts[0] : parts[0];
    JSONObject json = new JSONObject(parts.length > 1 ? parts[1] : "{}");
    Map<String, Object> options = new HashMap<>();
    // Only top-level keys are copied; nested values stay as org.json objects.
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      options.put(key, json.get(key));
    }
    CountDownLatch done = new CountDownLatch(1);
    // Slot 0 holds the resolved value and slot 1 the rejection. The latch's countDown and await
    // make writes from the module's thread visible here.
    Object[] outcome = new Object[2];
    Promise promise = new Promise() {
      @Override
      public void resolve(Object value) {
        outcome[0] = value;
        done.countDown();
      }

      @Override
      public void reject(Throwable throwable) {
        outcome[1] = throwable;
        done.countDown();
      }
    };
    new FileDownloadModule(new ReactApplicationContext(context))
        .downloadFile(url, new ReadableMap(options), promise);
    if (!done.await(10, TimeUnit.SECONDS)) {
      return "not settled within 10 s";
    }
    if (outcome[1] != null) {
      return "rejected " + outcome[1];
    }
    byte[] bytes = Files.readAllBytes(Paths.get((String) outcome[0]));
    // For a URL not on the local server the lookup gives null, so equalsServed is false.
    byte[] expected = served.get(new URL(url).getPath());
    return "resolved " + outcome[0] + " size=" + bytes.length + " sha=" + sha(bytes)
        + " equalsServed=" + Arrays.equals(bytes, expected);
  }

  private static String serve() throws Exception {
    if (server == null) {
      served.put("/small.bin", bytes(1_000, 1));
      served.put("/large.bin", bytes(300_000, 2));
      // Port 0 lets the system pick a free port, which is read back for base.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        byte[] body = served.get(exchange.getRequestURI().getPath());
        if (body == null) {
          // A length of -1 sends the 404 with no body.
          exchange.sendResponseHeaders(404, -1);
        } else {
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
        }
        exchange.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    return base;
  }

  private static byte[] bytes(int size, long seed) {
    // Fixed seeds give the same bytes on every run, so the hashes can be compared between runs.
    byte[] bytes = new byte[size];
    new Random(seed).nextBytes(bytes);
    return bytes;
  }

  private static String sha(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", b));
    }
    // Keeps the first 16 hex digits, which are the first 8 bytes of the SHA-256 digest.
    return hex.substring(0, 16);
  }
}
