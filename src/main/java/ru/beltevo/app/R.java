package ru.beltevo.app;

/**
 * Минимальный набор ресурсов проекта.
 *
 * Идентификаторы определены здесь явно.
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bar = 0x7f070000;
        public static int icon_bg = 0x7f070001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f060000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_fg = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }
}
