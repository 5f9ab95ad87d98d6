package com.meltalor.browser;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int black = 2131034147;
        public static int error = 2131034204;
        public static int favorite_star = 2131034207;
        public static int favorite_star_inactive = 2131034208;
        public static int primary = 2131034839;
        public static int primary_dark = 2131034840;
        public static int secondary = 2131034851;
        public static int secondary_dark = 2131034852;
        public static int surface = 2131034857;
        public static int white = 2131034866;

        private color() {}
    }

    public static final class drawable {
        public static int address_bar_background = 2131165303;
        public static int gray_tab_button_background = 2131165326;
        public static int ic_arrow_back = 2131165327;
        public static int ic_arrow_forward = 2131165329;
        public static int ic_color_wheel = 2131165338;
        public static int ic_download = 2131165339;
        public static int ic_gp3d_notification = 2131165340;
        public static int ic_home = 2131165341;
        public static int ic_launcher_background = 2131165343;
        public static int ic_launcher_foreground = 2131165344;
        public static int ic_menu = 2131165348;
        public static int ic_mic = 2131165349;
        public static int ic_palette = 2131165354;
        public static int ic_refresh = 2131165355;
        public static int ic_star = 2131165357;
        public static int ic_star_filled = 2131165358;
        public static int tab_button_background = 2131165432;
        public static int url_bar_background = 2131165436;

        private drawable() {}
    }

    public static final class id {
        public static int btnCancel = 2131230831;
        public static int btnSelect = 2131230832;
        public static int btn_audio = 2131230833;
        public static int btn_back = 2131230834;
        public static int btn_forward = 2131230835;
        public static int btn_go = 2131230836;
        public static int btn_menu = 2131230837;
        public static int btn_star = 2131230838;
        public static int btn_upload = 2131230839;
        public static int et_url = 2131230921;
        public static int iv_app_icon = 2131230971;
        public static int main_layout = 2131230985;
        public static int menu_back = 2131231011;
        public static int menu_download = 2131231012;
        public static int menu_forward = 2131231013;
        public static int menu_home = 2131231014;
        public static int menu_palette = 2131231015;
        public static int menu_refresh = 2131231016;
        public static int menu_settings = 2131231017;
        public static int radioDefaultMic = 2131231108;
        public static int radioGroupMicrophones = 2131231109;
        public static int tv_status = 2131231227;
        public static int webview = 2131231242;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_main_new = 2131427357;
        public static int dialog_audio_input = 2131427376;

        private layout() {}
    }

    public static final class menu {
        public static int browser_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_backup = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int add_to_favorites = 2131755035;
        public static int app_name = 2131755037;
        public static int audio_devices = 2131755039;
        public static int audio_input = 2131755040;
        public static int back = 2131755041;
        public static int continue_anyway = 2131755059;
        public static int default_microphone = 2131755060;
        public static int download_failed = 2131755061;
        public static int download_started = 2131755062;
        public static int downloads = 2131755063;
        public static int favorites = 2131755069;
        public static int favorites_menu = 2131755070;
        public static int forward = 2131755071;
        public static int go = 2131755072;
        public static int grant_permission = 2131755073;
        public static int grant_permissions = 2131755074;
        public static int learn_more = 2131755078;
        public static int no_favorites = 2131755179;
        public static int permission_camera_desc = 2131755185;
        public static int permission_camera_title = 2131755186;
        public static int permission_external_devices_desc = 2131755187;
        public static int permission_external_devices_title = 2131755188;
        public static int permission_file_access_desc = 2131755189;
        public static int permission_file_access_title = 2131755190;
        public static int permission_full_storage_desc = 2131755191;
        public static int permission_full_storage_title = 2131755192;
        public static int permission_location_desc = 2131755193;
        public static int permission_location_title = 2131755194;
        public static int permission_required = 2131755195;
        public static int permission_sensors_desc = 2131755196;
        public static int permission_sensors_title = 2131755197;
        public static int permissions_subtitle = 2131755198;
        public static int permissions_title = 2131755199;
        public static int privacy_notice_desc = 2131755200;
        public static int privacy_notice_title = 2131755201;
        public static int refresh = 2131755202;
        public static int remove_from_favorites = 2131755203;
        public static int select_microphone = 2131755208;
        public static int url_hint = 2131755212;

        private string() {}
    }

    public static final class style {
        public static int Theme_GP3DBrowser = 2131821095;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
