package com.example.bandwidthbuddy;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 2130837515;

        private color() {
        }
    }

    public static final class drawable {
        public static int devices_background = 2130968595;
        public static int home_background = 2130968598;
        public static int login_background = 2130968599;
        public static int marketplace_campaign_first_order_v2 = 2130968600;
        public static int nav_devices_cloud_rack = 2130968601;
        public static int nav_home_panda_cloud = 2130968602;
        public static int nav_profile_identity = 2130968603;
        public static int nav_tasks_rewards = 2130968604;
        public static int onboarding_01 = 2130968617;
        public static int onboarding_02 = 2130968618;
        public static int onboarding_03 = 2130968619;
        public static int onboarding_04 = 2130968620;
        public static int onboarding_05 = 2130968621;
        public static int onboarding_06 = 2130968622;
        public static int panda_cloud_devices_background = 2130968623;
        public static int panda_cloud_home_background = 2130968624;
        public static int panda_cloud_login = 2130968625;
        public static int panda_cloud_login_v2 = 2130968626;
        public static int panda_cloud_logo = 2130968627;
        public static int panda_cloud_profile_background = 2130968628;
        public static int panda_cloud_secondary_art = 2130968629;
        public static int profile_avatar_01 = 2130968630;
        public static int profile_avatar_02 = 2130968631;
        public static int profile_avatar_03 = 2130968632;
        public static int profile_avatar_04 = 2130968633;
        public static int profile_avatar_05 = 2130968634;
        public static int profile_avatar_06 = 2130968635;
        public static int profile_avatar_07 = 2130968636;
        public static int profile_avatar_08 = 2130968637;
        public static int profile_avatar_09 = 2130968638;
        public static int profile_avatar_10 = 2130968639;
        public static int profile_background = 2130968640;
        public static int secondary_background = 2130968641;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int available_balance_format = 2131361793;
        public static int checking_network = 2131361794;
        public static int compute_checking = 2131361813;
        public static int compute_network_waiting = 2131361814;
        public static int compute_paused = 2131361815;
        public static int compute_running = 2131361816;
        public static int current_balance = 2131361817;
        public static int default_country_code = 2131361818;
        public static int gcm_defaultSenderId = 2131361820;
        public static int google_api_key = 2131361821;
        public static int google_app_id = 2131361822;
        public static int google_crash_reporting_api_key = 2131361823;
        public static int google_storage_bucket = 2131361824;
        public static int ledger_status_format = 2131361825;
        public static int nav_devices = 2131361826;
        public static int nav_home = 2131361827;
        public static int nav_profile = 2131361828;
        public static int nav_tasks = 2131361829;
        public static int network_check_failed = 2131361830;
        public static int online_devices = 2131361831;
        public static int pause_sharing = 2131361832;
        public static int physical_device_localhost_error = 2131361833;
        public static int project_id = 2131361834;
        public static int protection_waiting = 2131361835;
        public static int service_channel_name = 2131361836;
        public static int service_notification_title = 2131361837;
        public static int sharing_checking = 2131361838;
        public static int sharing_idle = 2131361839;
        public static int sharing_network_waiting = 2131361840;
        public static int sharing_now = 2131361841;
        public static int sharing_protected = 2131361842;
        public static int start_sharing = 2131361843;
        public static int status_checking = 2131361845;
        public static int status_checking_server = 2131361846;
        public static int status_network_paused = 2131361847;
        public static int status_network_reconnecting = 2131361848;
        public static int status_paused = 2131361849;
        public static int status_power_save_protected = 2131361850;
        public static int status_running = 2131361851;
        public static int status_thermal_protected = 2131361852;
        public static int subtitle = 2131361853;
        public static int token_placeholder = 2131361854;
        public static int wifi_only = 2131361855;
        public static int withdraw = 2131361856;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        public static int UpdateInstallTheme = 2131427334;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;

        private xml() {
        }
    }
}
