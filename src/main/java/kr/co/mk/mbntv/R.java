package kr.co.mk.mbntv;

public final class R {

    private R() {

    }

    public static final class anim {

        private anim() {

        }

        public static int intro_logo = 2130771997;
    }

    public static final class color {

        private color() {

        }

        public static int default_background = 2131034170;
        public static int default_theme = 2131034171;
        public static int intro_bg = 2131034220;
    }

    public static final class dimen {

        private dimen() {

        }

        public static int default_lr = 2131099742;
    }

    public static final class drawable {

        private drawable() {

        }

        public static int bg_bottom_bar = 2131165305;
        public static int bt_mbn_tab1_off = 2131165306;
        public static int bt_mbn_tab1_on = 2131165307;
        public static int bt_mbn_tab2_inactive = 2131165308;
        public static int bt_mbn_tab2_off = 2131165309;
        public static int bt_mbn_tab2_on = 2131165310;
        public static int bt_mbn_tab3_inactive = 2131165311;
        public static int bt_mbn_tab3_off = 2131165312;
        public static int bt_mbn_tab3_on = 2131165313;
        public static int bt_mbn_tab4_off = 2131165314;
        public static int bt_mbn_tab4_on = 2131165315;
        public static int bt_mbn_tab5_off = 2131165316;
        public static int bt_mbn_tab5_on = 2131165317;
        public static int bt_mbn_tab6_off = 2131165318;
        public static int bt_mbn_tab6_on = 2131165319;
        public static int bt_set_next_page_off = 2131165320;
        public static int bt_set_next_page_on = 2131165321;
        public static int bt_set_toggle_off = 2131165322;
        public static int bt_set_toggle_on = 2131165323;
        public static int btn_bottom_home = 2131165324;
        public static int btn_bottom_next = 2131165325;
        public static int btn_bottom_prev = 2131165326;
        public static int btn_bottom_refresh = 2131165327;
        public static int btn_bottom_setting = 2131165328;
        public static int btn_bottom_share = 2131165329;
        public static int btn_font_control_1 = 2131165334;
        public static int btn_font_control_2 = 2131165335;
        public static int btn_font_control_3 = 2131165336;
        public static int btn_font_control_4 = 2131165337;
        public static int btn_font_control_5 = 2131165338;
        public static int btn_set_next = 2131165343;
        public static int btn_set_toggle = 2131165344;
        public static int custom_progressbar_web = 2131165364;
        public static int ic_font_cont1_off = 2131165383;
        public static int ic_font_cont1_on = 2131165384;
        public static int ic_font_cont2_off = 2131165385;
        public static int ic_font_cont2_on = 2131165386;
        public static int ic_font_cont3_off = 2131165387;
        public static int ic_font_cont3_on = 2131165388;
        public static int ic_font_cont4_off = 2131165389;
        public static int ic_font_cont4_on = 2131165390;
        public static int ic_font_cont5_off = 2131165391;
        public static int ic_font_cont5_on = 2131165392;
        public static int l_mbn_splash = 2131165403;
    }

    public static final class id {

        private id() {

        }

        public static int area_alim_btn = 2131230804;
        public static int area_alim_state_off = 2131230805;
        public static int btn_alim = 2131230826;
        public static int btn_alim_state_setting = 2131230827;
        public static int btn_back = 2131230828;
        public static int btn_contract = 2131230829;
        public static int btn_font_size1 = 2131230830;
        public static int btn_font_size2 = 2131230831;
        public static int btn_font_size3 = 2131230832;
        public static int btn_font_size4 = 2131230833;
        public static int btn_font_size5 = 2131230834;
        public static int btn_home = 2131230835;
        public static int btn_my_vod = 2131230836;
        public static int btn_next = 2131230837;
        public static int btn_notice = 2131230838;
        public static int btn_prev = 2131230839;
        public static int btn_refresh = 2131230840;
        public static int btn_setting = 2131230841;
        public static int btn_share = 2131230842;
        public static int image_logo = 2131230968;
        public static int progress = 2131231107;
        public static int progress_alim = 2131231108;
        public static int swipe_refresh = 2131231185;
        public static int text_message = 2131231210;
        public static int text_title = 2131231211;
        public static int text_version = 2131231212;
        public static int web_view = 2131231253;
    }

    public static final class layout {

        private layout() {

        }

        public static int activity_intro = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_setting = 2131427358;
        public static int activity_webview = 2131427359;
    }

    public static final class mipmap {

        private mipmap() {

        }

        public static int ic_launcher = 2131558400;
        public static int ic_notification = 2131558401;
    }

    public static final class string {

        private string() {

        }

        public static int app_name = 2131755036;
        public static int default_notification_channel_id = 2131755072;
        public static int default_web_client_id = 2131755073;
        public static int firebase_database_url = 2131755080;
        public static int gcm_defaultSenderId = 2131755081;
        public static int google_api_key = 2131755082;
        public static int google_app_id = 2131755083;
        public static int google_crash_reporting_api_key = 2131755084;
        public static int google_storage_bucket = 2131755085;
        public static int label_agree = 2131755089;
        public static int label_close = 2131755090;
        public static int label_disagree = 2131755091;
        public static int label_home = 2131755092;
        public static int label_next = 2131755093;
        public static int label_notice = 2131755094;
        public static int label_prev = 2131755095;
        public static int label_refresh = 2131755096;
        public static int label_setting = 2131755097;
        public static int label_share = 2131755098;
        public static int msg_device_rooted = 2131755138;
        public static int msg_exit_request = 2131755139;
        public static int msg_net_unable = 2131755140;
        public static int msg_not_exist_application = 2131755141;
        public static int msg_require_permission = 2131755142;
        public static int msg_web_error = 2131755143;
        public static int project_id = 2131755217;
        public static int url_contract = 2131755225;
        public static int url_home = 2131755226;
        public static int url_my_vod = 2131755227;
        public static int url_notice = 2131755228;
    }

    public static final class style {

        private style() {

        }

        public static int AppTheme = 2131820555;
        public static int TransBackTheme = 2131821361;
        public static int button_main_bottom = 2131821775;
        public static int button_setting_base = 2131821776;
        public static int button_setting_default = 2131821777;
        public static int divider_setting = 2131821778;
    }

    public static final class xml {

        private xml() {

        }

        public static int provider_paths = 2131951620;
    }
}
