package com.aliyun.sdk.player.aliyunliveshiftplayer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int alivc_blue;

    public static int alivc_white;
  }

  public static final class dimen {
    private dimen() {}

    public static int alivc_info_seekbar_height;

    public static int alivc_info_seekbar_offset;
  }

  public static final class drawable {
    private drawable() {}

    public static int alivc_live_red_circle;

    public static int alivc_screen_mode_large;

    public static int alivc_screen_mode_small;

    public static int alivc_titlebar_back_nomal;

    public static int alivc_titlebar_back_pressed;

    public static int alivc_titlebar_back_selector;
  }

  public static final class id {
    private id() {}

    public static int alivc_info_live_small_seekbar;

    public static int alivc_info_small_bar;

    public static int alivc_player_state;

    public static int alivc_screen_mode;

    public static int alivc_title_back;

    public static int alivc_tv_title;

    public static int btn_change;

    public static int edit_input;

    public static int live_shift_player_title;

    public static int live_shift_view;

    public static int ll_control_root;

    public static int titlebar;

    public static int tv_current_play_time;

    public static int tv_endTime;
  }

  public static final class layout {
    private layout() {}

    public static int activity_aliyun_live_shift;

    public static int view_live_shift_control;
  }

  public static final class string {
    private string() {}

    public static int alivc_brightness;

    public static int alivc_control;

    public static int alivc_left_side;

    public static int alivc_progress;

    public static int alivc_right_side;

    public static int alivc_volume;

    public static int app_name;
  }

  public static final class style {
    private style() {}

    public static int alivc_info_seekbar;
  }
}
