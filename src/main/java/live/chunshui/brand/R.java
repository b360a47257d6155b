package live.chunshui.brand;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_mascot = 0x7f070050;
        public static int brand_mascot_inset = 0x7f070051;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }
}
