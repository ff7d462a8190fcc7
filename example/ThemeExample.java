/*
 * Builds an attribute set that may name a style as themeOverlay and asks ThemeUtils.wrapContext
 * for a context. Getting the same context back means no wrapping happened. Otherwise the wrapper's
 * theme id, its resource name and the resolved colorAccent are reported.
 */
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;

import theme.ThemeUtils;

/**
 * {@code theme <styleName|none>}: wraps the context with an attribute set naming that style as
 * themeOverlay (none: no attribute) and tells what came back.
 */
public class ThemeExample {

  public static String run(Context context, String rest) throws Exception {
    String style = rest.trim();
    AttributeSetBuilder builder = Robolectric.buildAttributeSet();
    if (!style.equals("none")) {
      builder.addAttribute(res.R.attr.themeOverlay, "@style/" + style);
    }
    AttributeSet attrs = builder.build();
    Context wrapped = ThemeUtils.wrapContext(context, attrs, 0, 0);
    // A reference comparison: true when the call returned the very context it was given.
    if (wrapped == context) {
      return "same context, not wrapped";
    }
    int id = ((ContextThemeWrapper) wrapped).getThemeResId();
    TypedValue accent = new TypedValue();
    // Resolving references follows the attribute through to the final colour value in data.
    wrapped.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
    return String.format("wrapped: themeResId=0x%08x (%s) colorAccent=#%08X", id,
        wrapped.getResources().getResourceName(id), accent.data);
  }
}
