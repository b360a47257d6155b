package live.chunshui.app;

/** Resource ids. */
public final class R {

  private R() {}

  public static final class color {
    public static int shell_background = 2131034214;
    public static int shell_foreground = 2131034215;

    public static int platform_canvas = 2131034183;
    public static int platform_paper = 2131034195;
    public static int platform_surface = 2131034197;
    public static int platform_surface_soft = 2131034198;
    public static int platform_tint = 2131034199;
    public static int platform_plum = 2131034196;
    public static int platform_coral = 2131034184;
    public static int platform_coral_strong = 2131034187;
    public static int platform_coral_2 = 2131034185;
    public static int platform_coral_hover = 2131034186;
    public static int platform_gold = 2131034188;
    public static int platform_gold_ink = 2131034189;
    public static int platform_ink = 2131034190;
    public static int platform_moss = 2131034191;
    public static int platform_moss_ink = 2131034192;
    public static int platform_muted_ink = 2131034193;
    public static int platform_notify = 2131034194;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165283;
    public static int ic_launcher_background = 2131165282;
    public static int splash = 2131165301;
    public static int shell_dialog_bg = 2131165300;
    public static int ic_stat_notify = 2131165284;
    public static int shell_button_coral = 2131165299;

    private drawable() {}
  }

  public static final class string {
    public static int custom_url_scheme = 2131558444;
    public static int app_name = 2131558428;
    public static int package_name = 2131558480;
    public static int title_activity_main = 2131558488;
    public static int shortcut_diagnostics_short = 2131558483;
    public static int shortcut_diagnostics_long = 2131558482;
    public static int error_action_retry = 2131558455;
    public static int error_action_back = 2131558453;
    public static int error_action_home = 2131558454;
    public static int gate_connecting = 2131558458;
    public static int gate_error_title = 2131558463;
    public static int gate_error_startup = 2131558462;
    public static int gate_error_kill_switch = 2131558460;
    public static int gate_error_must_upgrade = 2131558461;
    public static int gate_error_all_unreachable = 2131558459;
    public static int gate_phase_config = 2131558464;
    public static int gate_phase_probe = 2131558465;
    public static int gate_phase_widen = 2131558466;
    public static int gate_retry = 2131558467;
    public static int link_error_detail = 2131558468;
    public static int link_error_stuck = 2131558469;
    public static int link_error_title = 2131558470;
    public static int timeout_error_detail = 2131558486;
    public static int timeout_error_title = 2131558487;
    public static int download_unsupported = 2131558452;
    public static int download_saved = 2131558450;
    public static int download_saved_private = 2131558451;
    public static int download_failed = 2131558445;
    public static int download_reason_fetch_failed = 2131558447;
    public static int download_reason_too_large = 2131558448;
    public static int download_reason_bad_payload = 2131558446;
    public static int download_reason_write_failed = 2131558449;
    public static int notif_channel_messages = 2131558474;
    public static int notif_channel_messages_desc = 2131558475;
    public static int notif_channel_downloads = 2131558472;
    public static int notif_channel_downloads_desc = 2131558473;
    public static int notif_new_messages_title = 2131558479;
    public static int notif_download_where_private = 2131558478;
    public static int notif_download_where = 2131558477;
    public static int notif_download_done = 2131558476;
    public static int update_title = 2131558494;
    public static int update_released_at = 2131558493;
    public static int update_title_named = 2131558495;
    public static int update_message = 2131558492;
    public static int update_install_hint = 2131558490;
    public static int update_action = 2131558489;
    public static int update_later = 2131558491;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;
    public static int ShellDialog = 2131624135;
    public static int ShellDialog_Button_Primary = 2131624136;
    public static int ShellDialog_Button_Quiet = 2131624137;
    public static int ShellButton_Coral = 2131624134;

    private style() {}
  }

  public static final class id {
    public static int error_overlay = 2131230809;
    public static int error_title = 2131230810;
    public static int error_detail = 2131230808;
    public static int error_action = 2131230807;
    public static int gate_logo = 2131230821;
    public static int gate_error_title = 2131230819;
    public static int gate_error_detail = 2131230818;
    public static int gate_spinner = 2131230823;
    public static int gate_version = 2131230824;
    public static int gate_hint = 2131230820;
    public static int gate_retry = 2131230822;

    private id() {}
  }

  public static final class layout {
    public static int view_error_overlay = 2131427374;
    public static int activity_gate = 2131427356;
    public static int activity_main = 2131427357;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher_foreground = 2131492865;

    private mipmap() {}
  }

  public static final class xml {
    public static int config = 2131755008;
    public static int network_security_config = 2131755011;
    public static int data_extraction_rules = 2131755009;
    public static int shortcuts = 2131755012;
    public static int file_paths = 2131755010;

    private xml() {}
  }
}
