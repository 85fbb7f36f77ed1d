package com.personal.calorietracker;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}
    public static int splash_container_fade = 0x7f02001a;
    public static int splash_container_scale = 0x7f02001b;
    public static int splash_leaf_fade = 0x7f02001c;
    public static int splash_leaf_scale = 0x7f02001d;
    public static int splash_pulse_fade = 0x7f02001e;
    public static int splash_pulse_scale = 0x7f02001f;
    public static int splash_stem_draw = 0x7f020020;
  }

  public static final class color {
    private color() {}
    public static int colorAccent = 0x7f050034;
    public static int colorPrimary = 0x7f050035;
    public static int colorPrimaryDark = 0x7f050036;
    public static int ic_launcher_background = 0x7f05007d;
    public static int splash_background = 0x7f0500e5;
  }

  public static final class drawable {
    private drawable() {}
    public static int caltracker_splash_animated = 0x7f07005f;
    public static int caltracker_splash_vector = 0x7f070060;
    public static int ic_launcher_background = 0x7f070090;
    public static int ic_launcher_foreground = 0x7f070091;
    public static int splash = 0x7f0700bc;
    public static int widget_dark = 0x7f0700c1;
    public static int widget_light = 0x7f0700c2;
    public static int widget_preview = 0x7f0700c3;
    public static int widget_translucent_dark = 0x7f0700c4;
    public static int widget_translucent_light = 0x7f0700c5;
  }

  public static final class font {
    private font() {}
    public static int quicksand = 0x7f080000;
  }

  public static final class id {
    private id() {}
    public static int widget_ring = 0x7f0901ec;
    public static int widget_root = 0x7f0901ed;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0c001c;
    public static int caltracker_widget = 0x7f0c001f;
    public static int caltracker_widget_compact = 0x7f0c0020;
    public static int widget_compact_transparent = 0x7f0c009d;
    public static int widget_transparent = 0x7f0c009e;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f10001e;
    public static int custom_url_scheme = 0x7f100041;
    public static int default_web_client_id = 0x7f100042;
    public static int firebase_database_url = 0x7f10004c;
    public static int gcm_defaultSenderId = 0x7f1000b3;
    public static int google_api_key = 0x7f1000b4;
    public static int google_app_id = 0x7f1000b5;
    public static int google_crash_reporting_api_key = 0x7f1000b6;
    public static int google_storage_bucket = 0x7f1000b7;
    public static int package_name = 0x7f1000eb;
    public static int project_id = 0x7f1000f9;
    public static int title_activity_main = 0x7f1000fc;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f110008;
    public static int AppTheme_NoActionBar = 0x7f110009;
    public static int AppTheme_NoActionBarLaunch = 0x7f11000a;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f130000;
    public static int caltracker_widget_info = 0x7f130001;
    public static int config = 0x7f130002;
    public static int data_extraction_rules = 0x7f130003;
    public static int file_paths = 0x7f130004;
  }
}
