package com.ralsatix.fastvpn;

public final class R {
  private R() {}

  public static final class drawable {
    public static int cloud_bridge = 0x7f040000;
    public static int flag_au = 0x7f040001;
    public static int flag_de = 0x7f040002;
    public static int flag_fr = 0x7f040003;
    public static int flag_hk = 0x7f040004;
    public static int flag_jp = 0x7f040005;
    public static int flag_sg = 0x7f040006;
    public static int flag_us = 0x7f040007;
    public static int launcher_background = 0x7f04000e;
    public static int launcher_foreground = 0x7f04000f;
    public static int pearl_preview = 0x7f04001d;
    public static int sf_arrow_right = 0x7f04001e;
    public static int sf_checkmark_circle_fill = 0x7f04001f;
    public static int sf_chevron_left = 0x7f040020;
    public static int sf_chevron_right = 0x7f040021;
    public static int sf_circle = 0x7f040022;
    public static int sf_crown = 0x7f040023;
    public static int sf_doc_text = 0x7f040024;
    public static int sf_info_circle = 0x7f040025;
    public static int sf_lock = 0x7f040026;
    public static int sf_lock_fill = 0x7f040027;
    public static int sf_message = 0x7f040028;
    public static int sf_person = 0x7f040029;
    public static int sf_power = 0x7f04002a;
    public static int sf_square_grid_2x2 = 0x7f04002b;

    private drawable() {}
  }

  public static final class font {
    public static int rounded_bold = 0x7f050000;
    public static int rounded_semibold = 0x7f050001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int region_unavailable_body = 0x7f0a0057;
    public static int region_unavailable_exit = 0x7f0a0058;
    public static int region_unavailable_title = 0x7f0a0059;

    private string() {}
  }

  public static final class style {
    public static int Theme_FastVPN = 0x7f0b0009;

    private style() {}
  }
}
