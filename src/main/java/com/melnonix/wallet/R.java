package com.melnonix.wallet;

public final class R {

    private R() {
    }

    public static final class color {

        public static int launcher_bg = 0x7F010000;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_foreground = 0x7F020000;

        public static int investmint_foreground = 0x7F020001;

        public static int investmint_splash = 0x7F020002;

        public static int melnonix_foreground = 0x7F020003;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7F030000;

        public static int ic_launcher_round = 0x7F030001;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 0x7F040000;

        public static int backend_app_url = 0x7F040001;

        private string() {
        }
    }

    public static final class style {

        public static int BrandPreviewTheme = 0x7F050000;

        private style() {
        }
    }

    public static final class xml {

        public static int network_security_config = 0x7F060000;

        private xml() {
        }
    }
}
