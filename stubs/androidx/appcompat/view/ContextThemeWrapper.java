// Stand-in for the support library's ContextThemeWrapper: a context wrapper with a theme style
// that reports that style's id. Only what theme.ThemeUtils calls.
package androidx.appcompat.view;

import android.content.Context;

/**
 * The AndroidX class extends ContextWrapper, not the platform ContextThemeWrapper.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

  private final int themeResId;

  public ContextThemeWrapper(Context base, int themeResId) {
    super(base, themeResId);
    this.themeResId = themeResId;
  }

  public int getThemeResId() {
    return themeResId;
  }
}
