package res;

/**
 * Ids of the attributes declared in res/values/attrs.xml.
 */
public final class Attrs {

  private Attrs() {}

  public static final int theme = R.attr.theme;
  public static final int themeOverlay = R.attr.themeOverlay;
}
