package com.melreza.office;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_bg = 2131034176;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg_pad = 2131165298;
        public static int ic_notify = 2131165299;
    }

    public static final class id {
        private id() {}

        public static int webview = 2131230904;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_fg = 2131492865;
    }

    public static final class raw {
        private raw() {}

        public static int melreza_server = 2131558400;
        public static int melreza_server2 = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;
    }
}
