/*
 * Provides a singleton that downloads a URL to a local file for React Native. download starts a
 * named thread, and fetch builds the target path from the options and copies the response body
 * into the file. The promise then gets either the path or the exception. Each call opens its own
 * connection and shares no state with other calls.
 */
package download;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class DownloadHelper {

  public static final DownloadHelper INSTANCE = new DownloadHelper();

  /**
   * The private constructor makes INSTANCE the only instance.
   */
  private DownloadHelper() {
  }

  /**
   * Downloads on a background thread into the directory of option "path" (default: the context's
   * files dir) under option "fileName" (default: the URL's last path segment), then resolves with
   * the file's absolute path. Rejects on a malformed URL, a status other than 200 or an I/O failure.
   */
  public void download(String fileUrl, ReadableMap optionMap, ReactApplicationContext reactContext,
      Promise promise) {
    new Thread(() -> {
      try {
        promise.resolve(fetch(fileUrl, optionMap, reactContext));
      } catch (Exception e) {
        // Catching Exception means runtime exceptions from fetch also reject the promise instead
        // of ending the thread uncaught.
        promise.reject(e);
      }
    }, "DownloadHelper").start();
  }

  private String fetch(String fileUrl, ReadableMap optionMap, ReactApplicationContext reactContext)
      throws IOException {
    URL url = new URL(fileUrl);
    File dir = optionMap.hasKey("path") ? new File(optionMap.getString("path")) : reactContext.getFilesDir();
    // For a URL whose path is /files/clip.mp4, the default name is clip.mp4; a query string is not
    // part of getPath.
    String name = optionMap.hasKey("fileName") ? optionMap.getString("fileName") : new File(url.getPath()).getName();
    File file = new File(dir, name);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      int status = connection.getResponseCode();
      // Any status other than 200, including other 2xx codes, rejects before the file is touched.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + status + " for " + fileUrl);
      }
      try (InputStream in = connection.getInputStream()) {
        // REPLACE_EXISTING overwrites a file of the same name. The directory must already exist,
        // because nothing here creates it.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // Runs on both success and failure, so the connection is always released.
      connection.disconnect();
    }
    return file.getAbsolutePath();
  }
}
