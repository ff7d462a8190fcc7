/*
 * Wraps a context in the theme overlay named by a view's attributes or default style, then applies
 * the view's own theme attribute on top, forcing its values. If no overlay is set, or the context
 * is already a ContextThemeWrapper with that same overlay, the context is returned unchanged, so
 * the wrapping is not repeated.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeUtils {

  private static final int[] themeAttrs = {
      android.R.attr.theme, res.R.attr.theme
  };
  private static final int[] contextAttrs = {
      res.R.attr.themeOverlay
  };

  private static int readThemeResId(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
    int themeId = a.getResourceId(0, 0);
    int nestedViewThemeId = a.getResourceId(1, 0);
    a.recycle();
    // The platform theme attribute wins; the second attribute is used only when the first is
    // unset.
    return themeId != 0 ? themeId : nestedViewThemeId;
  }

  private static int readContextStyleResId(Context context, AttributeSet attrs, int defStyle,
      int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, contextAttrs, defStyle, defStyleRes);
    int contextStyleId = a.getResourceId(0, 0);
    a.recycle();
    return contextStyleId;
  }

  public static Context wrapContext(Context context, AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    int contextStyleId = readContextStyleResId(context, attrs, defStyleAttr, defStyleRes);
    boolean wrapped = (context instanceof ContextThemeWrapper)
        && ((ContextThemeWrapper) context).getThemeResId() == contextStyleId;
    if (contextStyleId != 0 && !wrapped) {
      Context themedContext = new ContextThemeWrapper(context, contextStyleId);
      int themeId = readThemeResId(context, attrs);
      if (themeId != 0) {
        themedContext.getTheme().applyStyle(themeId, true);
      }
      return themedContext;
    }
    return context;
  }
}
