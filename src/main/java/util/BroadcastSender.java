/*
 * Keeps the application context passed to init and uses it to send action-only broadcasts that are
 * limited to this app's package.
 */
package util;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the SDK's in-app broadcasts through the context handed over at SDK initialisation.
 */
public final class BroadcastSender {

  private static Context context;

  private BroadcastSender() {}

  public static void init(Context appContext) {
    context = appContext.getApplicationContext();
  }

  public static void send(String action) {
    // Before init has run, send does nothing.
    if (context != null) {
      context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
  }
}
