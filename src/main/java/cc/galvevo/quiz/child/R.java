package cc.galvevo.quiz.child;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner = 2130771968;

    public static int ic_bolt = 2130771969;

    public static int ic_book = 2130771970;

    public static int ic_chevron_left = 2130771971;

    public static int ic_chevron_right = 2130771972;

    public static int ic_clock = 2130771973;

    public static int ic_dev_ctrl = 2130771974;

    public static int ic_dev_quiz = 2130771975;

    public static int ic_dev_screen = 2130771976;

    public static int ic_dev_sys = 2130771977;

    public static int ic_dev_time = 2130771978;

    public static int ic_house = 2130771979;

    public static int ic_info = 2130771980;

    public static int ic_launcher = 2130771981;

    public static int ic_launcher_bg = 2130771982;

    public static int ic_launcher_fg = 2130771983;

    public static int ic_lock = 2130771984;

    public static int ic_monitor = 2130771985;

    public static int ic_phone = 2130771986;

    public static int ic_scan = 2130771987;

    public static int ic_settings = 2130771988;

    public static int ic_shield = 2130771989;

    public static int ic_speaker = 2130771990;

    public static int ic_star = 2130771991;

    public static int ic_tab_answers = 2130771992;

    public static int ic_tab_home = 2130771993;

    public static int ic_tab_mine = 2130771994;

    public static int ic_tab_vip = 2130771995;

    public static int ic_tablet = 2130771996;

    public static int ic_tv = 2130771997;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130837504;

    public static int ic_launcher_foreground = 2130837505;

    public static int ic_launcher_round = 2130837506;
  }

  public static final class string {
    private string() {}

    public static int a11y_desc = 2130903040;

    public static int a11y_label = 2130903041;

    public static int admin_desc = 2130903042;

    public static int app_name = 2130903043;
  }

  public static final class xml {
    private xml() {}

    public static int a11y = 2130968576;

    public static int device_admin = 2130968577;

    public static int network_security_config = 2130968578;
  }
}
