package com.renlarix.client;

public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int hunt_notification = 0x7f070001;
    }

    public static final class drawable {
        private drawable() { }
        public static int helius2_h2 = 0x7f040000;
        public static int helius2_icon_foreground = 0x7f040001;
        public static int helius2_startup = 0x7f040002;
        public static int renlarix_splash_icon = 0x7f04000f;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int helius2_icon = 0x7f080000;
    }

    public static final class color {
        private color() { }
        public static int helius2_icon_background = 0x7f020000;
    }

    public static final class id {
        private id() { }
        public static int hunt_character = 0x7f05002b;
        public static int hunt_counts = 0x7f05002c;
        public static int hunt_exp = 0x7f05002d;
        public static int hunt_hp = 0x7f05002e;
        public static int hunt_hp_text = 0x7f05002f;
        public static int hunt_sp = 0x7f050030;
        public static int hunt_sp_text = 0x7f050031;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f090001;
        public static int hunt_notification_title = 0x7f090005;
        public static int hunt_notification_explanation = 0x7f090003;
        public static int hunt_notification_settings = 0x7f090004;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f0a0000;
    }
}
