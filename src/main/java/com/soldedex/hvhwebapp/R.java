package com.soldedex.hvhwebapp;

public final class R {

    private R() {}

    public static final class drawable {
        public static int bg_splash_screen = 0x7f070079;
        public static int ic_launcher_foreground = 0x7f070091;
        public static int ic_launcher_logo = 0x7f070092;
        public static int ic_launcher_logo_square = 0x7f070093;
        public static int launcher_master_hvh = 0x7f07009d;
        public static int launcher_master_hvh_black = 0x7f07009e;
        public static int launcher_master_hvh_padded = 0x7f07009f;
        public static int launcher_master_hvh_rain = 0x7f0700a0;
        public static int launcher_master_hvh_tile = 0x7f0700a1;
        public static int launcher_master_shared_rain = 0x7f0700a2;
        public static int splash_brand_logo = 0x7f0700eb;
        public static int splash_rain_full = 0x7f0700ec;

        private drawable() {}
    }

    public static final class id {
        public static int splashLogo = 0x7f080170;
        public static int splashPoweredBy = 0x7f080171;
        public static int splashSubtitle = 0x7f080172;
        public static int splashWordmark = 0x7f080173;
        public static int webProgress = 0x7f0801c4;
        public static int webView = 0x7f0801c5;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int splash_brand_wordmark = 0x7f0f00a6;
        public static int splash_powered_by = 0x7f0f00a7;
        public static int splash_subtitle = 0x7f0f00a8;

        private string() {}
    }

    public static final class style {
        public static int Theme_HvhWebApp = 0x7f100227;

        private style() {}
    }
}
