package com.example;

public final class R {
  private R() {
  }

  public static final class color {
    public static int tivi_background = 2130837510;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968582;

    public static int ic_launcher_bg_wave = 2130968583;

    public static int ic_launcher_foreground = 2130968584;

    public static int ic_launcher_monochrome = 2130968585;

    public static int ic_launcher_monochrome_art = 2130968586;

    public static int ic_tivikeys_icon_fg = 2130968587;

    public static int splash_background = 2130968601;

    public static int tivikeys_brand_banner = 2130968602;

    public static int tv_banner = 2130968603;

    private drawable() {
    }
  }

  public static final class font {
    public static int jetbrains_mono = 2131034112;

    public static int space_grotesk = 2131034113;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;

    private mipmap() {
    }
  }

  public static final class string {
    public static int action_enable_ime = 2131361792;

    public static int action_open_test_lab = 2131361793;

    public static int action_refresh_status = 2131361794;

    public static int action_select_ime = 2131361795;

    public static int app_name = 2131361797;

    public static int cd_back = 2131361805;

    public static int cd_settings_icon = 2131361806;

    public static int cd_tivikeys_banner = 2131361807;

    public static int cd_tivikeys_logo = 2131361808;

    public static int ime_name = 2131361814;

    public static int ime_subtype_connect = 2131361815;

    public static int manual_setup_guide = 2131361875;

    public static int milestone_label = 2131361876;

    public static int nav_about = 2131361877;

    public static int nav_appearance = 2131361878;

    public static int nav_clipboard = 2131361879;

    public static int nav_home = 2131361880;

    public static int nav_mac_prefixes = 2131361881;

    public static int nav_privacy = 2131361882;

    public static int nav_test_lab = 2131361883;

    public static int status_default = 2131361893;

    public static int status_disabled = 2131361894;

    public static int status_enabled = 2131361895;

    public static int status_not_default = 2131361896;

    public static int tagline = 2131361899;

    public static int website_url = 2131361903;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_TiviKeys = 2131427338;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int method = 2131558402;

    private xml() {
    }
  }
}
