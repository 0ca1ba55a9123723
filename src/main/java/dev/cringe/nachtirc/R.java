package dev.cringe.nachtirc;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent = 0x7f050019;

    public static int bg_app = 0x7f050022;

    public static int bg_panel = 0x7f050023;

    public static int bg_panel_2 = 0x7f050024;

    public static int err = 0x7f050061;

    public static int ok = 0x7f0502f8;

    public static int text_dim = 0x7f05030d;

    public static int text_main = 0x7f05030e;

    public static int text_muted = 0x7f05030f;

    public static int warn = 0x7f050312;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070090;

    public static int ic_launcher_foreground = 0x7f070091;

    private drawable() {
    }
  }

  public static final class id {
    public static int action_add_network = 0x7f080033;

    public static int action_logout = 0x7f08003f;

    public static int buttonUpdateDismiss = 0x7f08006a;

    public static int buttonUpdateDownload = 0x7f08006b;

    public static int button_login = 0x7f08006c;

    public static int button_oauth = 0x7f08006d;

    public static int button_save = 0x7f08006e;

    public static int button_send = 0x7f08006f;

    public static int cardUpdateAvailable = 0x7f080073;

    public static int checkbox_tls = 0x7f08007e;

    public static int input_alt_nick = 0x7f0800f0;

    public static int input_autojoin = 0x7f0800f1;

    public static int input_host = 0x7f0800f2;

    public static int input_message = 0x7f0800f3;

    public static int input_name = 0x7f0800f4;

    public static int input_nick = 0x7f0800f5;

    public static int input_password = 0x7f0800f6;

    public static int input_port = 0x7f0800f7;

    public static int input_realname = 0x7f0800f8;

    public static int input_sasl_password = 0x7f0800f9;

    public static int input_sasl_user = 0x7f0800fa;

    public static int input_user = 0x7f0800fb;

    public static int progress = 0x7f08017f;

    public static int progressUpdateDownload = 0x7f080180;

    public static int recycler_messages = 0x7f080186;

    public static int spinner_channel = 0x7f0801b7;

    public static int textUpdateAvailable = 0x7f0801e2;

    public static int textUpdateChangelog = 0x7f0801e3;

    public static int textUpdateProgress = 0x7f0801e4;

    public static int text_body = 0x7f0801e5;

    public static int text_error = 0x7f0801e6;

    public static int text_nick = 0x7f0801ea;

    public static int text_time = 0x7f0801eb;

    public static int text_title = 0x7f0801ec;

    public static int toolbar = 0x7f0801f8;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_login = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int activity_network_edit = 0x7f0b001e;

    public static int item_message = 0x7f0b0033;

    private layout() {
    }
  }

  public static final class menu {
    public static int main_menu = 0x7f0d0000;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int add_network = 0x7f10001b;

    public static int app_name = 0x7f10001d;

    public static int button_update_dismiss = 0x7f100025;

    public static int button_update_download = 0x7f100026;

    public static int cancel = 0x7f10002e;

    public static int compose_hint = 0x7f100033;

    public static int delete = 0x7f100035;

    public static int label_update_available = 0x7f100041;

    public static int label_update_progress = 0x7f100042;

    public static int label_update_progress_unknown = 0x7f100043;

    public static int login_button = 0x7f100044;

    public static int login_failed = 0x7f100045;

    public static int login_oauth = 0x7f100046;

    public static int login_password_hint = 0x7f100047;

    public static int logout = 0x7f100048;

    public static int no_channel_selected = 0x7f1000ad;

    public static int save = 0x7f1000b3;

    public static int send = 0x7f1000b8;

    public static int toast_update_download_failed = 0x7f1000bc;

    public static int toast_update_download_started = 0x7f1000bd;

    public static int toast_update_download_timeout = 0x7f1000be;

    public static int toast_update_install_sources_needed = 0x7f1000bf;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Nachtirc = 0x7f110274;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;

    private xml() {
    }
  }
}
