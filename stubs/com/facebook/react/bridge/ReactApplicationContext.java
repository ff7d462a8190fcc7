// Stand-in for React Native's bridge type ReactApplicationContext (the app's Context as seen by native modules).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * React Native's class extends ReactContext, not ContextWrapper directly.
 */
public class ReactApplicationContext extends ContextWrapper {

  public ReactApplicationContext(Context context) {
    super(context);
  }
}
