package com.torleno.druginfonative.customer;

/* Automatically generated file. DO NOT MODIFY */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon = 0x7f08005f;
        public static int splash = 0x7f080072;
    }

    public static final class layout {
        private layout() {}

        public static int main = 0x7f0c0025;
    }

    public static final class string {
        private string() {}

        public static int activity_label = 0x7f0e001c;
        public static int app_long_name = 0x7f0e001d;
        public static int app_name = 0x7f0e001e;
        public static int build_version = 0x7f0e001f;
        public static int other = 0x7f0e002c;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 0x7f0f0005;
    }
}
