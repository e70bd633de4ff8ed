package app.bestpos.pos;

public final class R {
    private R() {}

    public static final class id {
        public static int bestpos_launch_overlay = 2131230784;
        public static int bestpos_launch_progress = 2131230785;
        public static int bestpos_launch_status = 2131230786;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int bestpos_launch_overlay = 2131427357;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int bestpos_loading_local_terminal = 2131558429;
        public static int bestpos_logo_description = 2131558430;
        public static int bestpos_preparing_terminal = 2131558431;
        public static int bestpos_terminal_label = 2131558432;
        public static int bestpos_terminal_retrying = 2131558433;
        public static int bestpos_terminal_start_retry = 2131558434;
        public static int bestpos_welcome = 2131558435;
        public static int custom_url_scheme = 2131558443;
        public static int package_name = 2131558445;
        public static int title_activity_main = 2131558448;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int usb_device_filter = 2131755010;
        private xml() {}
    }

    public static final class drawable {
        public static int bestpos_splash_logo = 2131165263;
        public static int bestpos_splash_transparent = 2131165264;
        public static int splash = 2131165295;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        private style() {}
    }
}
