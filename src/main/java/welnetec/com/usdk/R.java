package welnetec.com.usdk;

public final class R {
  private R() {}

  public static final class color {
    public static final int realTranslucent = 0x7f0600db;

    private color() {
    }
  }

  public static final class id {
    public static final int webView = 0x7f0a0506;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_banner = 0x7f0d001c;

    private layout() {
    }
  }

  public static final class style {
    public static final int Usdk = 0x7f13024e;
    public static final int Usdk_Translucent = 0x7f13024f;

    private style() {
    }
  }
}
