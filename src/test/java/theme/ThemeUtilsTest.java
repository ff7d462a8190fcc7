/*
 * Checks ThemeUtils.wrapContext. With a themeOverlay attribute, the context is wrapped in a
 * ContextThemeWrapper for that overlay, the theme attribute's style applies on top, and wrapping
 * an already wrapped context returns it unchanged. With no overlay, the original context comes
 * back.
 */
package theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.R;
import res.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * With resolveRefs set to true, references are followed, so data holds the final colour rather
   * than a resource id.
   */
  private static int resolve(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  @Test
  public void wrapsInOverlayWithThemeOnTopOnce() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.themeOverlay, "@style/CameraOverlay")
        .addAttribute(R.attr.theme, "@style/CameraOverlay.Dark")
        .build();
    Context wrapped = ThemeUtils.wrapContext(context, attrs, 0, 0);

    // The wrapper reports the overlay style; the Dark style is expected to be applied to its
    // theme, not to replace it.
    assertEquals(R.style.CameraOverlay, ((ContextThemeWrapper) wrapped).getThemeResId());
    assertEquals(0xFFFF5722, resolve(wrapped, android.R.attr.colorAccent));
    assertEquals(0xFF101010, resolve(wrapped, android.R.attr.colorBackground));
    // A second call on the result must not wrap it again.
    assertSame(wrapped, ThemeUtils.wrapContext(wrapped, attrs, 0, 0));
  }

  @Test
  public void keepsContextWithoutOverlay() {
    AttributeSet attrs = Robolectric.buildAttributeSet().build();
    assertSame(context, ThemeUtils.wrapContext(context, attrs, 0, 0));
  }
}
