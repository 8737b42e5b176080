package com.torleno.commonandroid;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int header_and_button_color = 0x7f050031;
    public static int hyperlink_color = 0x7f050034;
    public static int splash_color = 0x7f050051;
  }
  public static final class drawable {
    private drawable() {}

    public static int chevron_right = 0x7f070059;
    public static int header_logo_2 = 0x7f07005c;
    public static int ibm_logo_white = 0x7f07005d;
    public static int landing_right_arrow = 0x7f070061;
    public static int merative_logo_white = 0x7f070062;
    public static int scroll_to_down = 0x7f070071;
  }
  public static final class font {
    private font() {}

    public static int app_font = 0x7f080000;
    public static int ibmplexsans_regular = 0x7f080001;
  }
  public static final class id {
    private id() {}

    public static int btn_agree = 0x7f090042;
    public static int btn_continue = 0x7f090043;
    public static int btn_disagree = 0x7f090044;
    public static int btn_submit = 0x7f090045;
    public static int content = 0x7f09004c;
    public static int continuebutton = 0x7f09004e;
    public static int editTextPassword = 0x7f090055;
    public static int edt_email = 0x7f090057;
    public static int edt_password = 0x7f090058;
    public static int edt_userid = 0x7f090059;
    public static int entry_label = 0x7f09005b;
    public static int error_text = 0x7f09005c;
    public static int img_appicon = 0x7f09006a;
    public static int img_view = 0x7f09006b;
    public static int layout = 0x7f09006e;
    public static int left_text = 0x7f09006f;
    public static int right_text = 0x7f090085;
    public static int status_message = 0x7f09009f;
    public static int support_link = 0x7f0900a2;
    public static int title = 0x7f0900b6;
    public static int txt_copyright = 0x7f0900bb;
    public static int txt_email = 0x7f0900bc;
    public static int txt_password = 0x7f0900bd;
    public static int txt_privacy_policy = 0x7f0900be;
    public static int txt_product_name = 0x7f0900bf;
    public static int txt_user_message = 0x7f0900c0;
    public static int txt_userid = 0x7f0900c1;
    public static int txt_version = 0x7f0900c2;
    public static int webview_eula = 0x7f0900cb;
    public static int webview_privacypolicy = 0x7f0900cc;
    public static int webview_support = 0x7f0900cd;
  }
  public static final class layout {
    private layout() {}

    public static int activity_privacy_policy = 0x7f0c001d;
    public static int activity_subscription_reset = 0x7f0c001e;
    public static int activity_support_guide = 0x7f0c001f;
    public static int change_password_activity = 0x7f0c0020;
    public static int contentdownload_activity = 0x7f0c0021;
    public static int eula_display_screen = 0x7f0c0023;
    public static int item_layout = 0x7f0c0024;
    public static int main = 0x7f0c0025;
  }
  public static final class string {
    private string() {}

    public static int app_long_name = 0x7f0e001d;
    public static int app_name = 0x7f0e001e;
    public static int entry_label = 0x7f0e0021;
    public static int message = 0x7f0e002b;
    public static int password_incorrect_message = 0x7f0e002d;
    public static int splash_activity = 0x7f0e0030;
    public static int supportguide_url = 0x7f0e0031;
    public static int terms_conditions = 0x7f0e0032;
  }
}
