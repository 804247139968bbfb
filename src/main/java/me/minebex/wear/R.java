package me.minebex.wear;

public final class R {
  private R() {}

  public static final class color {
    public static int green = 0x7f04000f;
    public static int green_dark = 0x7f040010;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand = 0x7f060017;
    public static int ic_launcher_foreground = 0x7f06001e;
    public static int ic_launcher_legacy = 0x7f06001f;
    public static int ic_launcher_monochrome = 0x7f060020;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;

    private string() {}
  }
}
