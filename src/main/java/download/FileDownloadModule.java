/*
 * Hands a download request, with its options and the React context, to DownloadHelper, which
 * settles the promise. An exception thrown during that call rejects the promise instead.
 */
package download;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public final class FileDownloadModule {
  private final ReactApplicationContext reactContext;

  public FileDownloadModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public final void downloadFile(String fileUrl, ReadableMap optionMap, Promise promise) {
    try {
      DownloadHelper.INSTANCE.download(fileUrl, optionMap, reactContext, promise);
    } catch (Exception e) {
      promise.reject(e);
    }
  }
}
