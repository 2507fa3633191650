package com.wellatra.haryanvirishte;

public final class R {
    private R() {}

    public static final class color {
        public static int cream = 0x7f050029;
        public static int ic_launcher_background = 0x7f050036;
        public static int maroon = 0x7f050037;
        public static int maroon_dark = 0x7f050038;
        public static int maroon_mid = 0x7f050039;
        public static int gold = 0x7f050032;
        public static int gold_light = 0x7f050033;
        private color() {}
    }

    public static final class drawable {
        public static int ic_notify = 0x7f070057;
        public static int logo_mark = 0x7f070058;
        public static int splash_bg = 0x7f070067;
        public static int ring = 0x7f070065;
        public static int ring_track = 0x7f070066;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class anim {
        public static int beat = 0x7f02000c;
        public static int spin = 0x7f02001a;
        private anim() {}
    }

    public static final class id {
        public static int web = 0x7f0800b5;
        public static int progress = 0x7f080070;
        public static int splash = 0x7f08008c;
        public static int spin = 0x7f08008b;
        public static int heart = 0x7f080056;
        public static int msg = 0x7f080065;
        public static int swipe = 0x7f080093;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        private style() {}
    }
}
