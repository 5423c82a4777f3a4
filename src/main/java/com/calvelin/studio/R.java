package com.calvelin.studio;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ads_megaphone=2131099648;
    public static int google_g=2131099649;
    public static int ic_launcher=2131099656;
    public static int ic_launcher_foreground=2131099657;
    public static int koue_mark=2131099658;
    public static int produto_hero=2131099672;
    public static int studio_hero=2131099673;
    private drawable() {}
  }
  public static final class font {
    public static int inter=2131165184;
    public static int space_grotesk=2131165185;
    private font() {}
  }
  public static final class mipmap {
    public static int ic_launcher=2131427328;
    private mipmap() {}
  }
  public static final class style {
    public static int KoueTheme=2131558400;
    public static int KoueThemeBase=2131558401;
    private style() {}
  }
}
