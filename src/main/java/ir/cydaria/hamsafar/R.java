package ir.cydaria.hamsafar;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05006a;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 0x7f070077;
    public static int hamsafar_notification_logo = 0x7f07009c;
    public static int ic_launcher_foreground = 0x7f0700a7;
    public static int ic_launcher_foreground_image = 0x7f0700a8;
    public static int ic_notification = 0x7f0700b0;
    public static int launch_background = 0x7f0700b3;
    public static int splash_background = 0x7f0700fc;
    public static int splash_card = 0x7f0700fd;
    public static int splash_logo_item = 0x7f0700fe;
  }

  public static final class id {
    private id() {}

    public static int loadingDescription = 0x7f0800f6;
    public static int loadingOverlay = 0x7f0800f7;
    public static int loadingProgress = 0x7f0800f8;
    public static int loadingTitle = 0x7f0800f9;
    public static int mainWebView = 0x7f0800fb;
    public static int retryButton = 0x7f080172;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int activity_splash = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
    public static int test_button = 0x7f0f00b9;
    public static int test_button_clicked = 0x7f0f00ba;
    public static int test_text = 0x7f0f00bb;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Hamsafar = 0x7f100059;
    public static int Theme_Hamsafar = 0x7f100228;
    public static int Theme_Hamsafar_Launch = 0x7f100229;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f120000;
  }
}
