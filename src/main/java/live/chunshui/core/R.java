package live.chunshui.core;

public final class R {
    private R() {
    }

    public static final class string {
        public static int consent_accept = 0x7f0d0024;
        public static int consent_agree_prefix = 0x7f0d0025;
        public static int consent_decline = 0x7f0d0026;
        public static int consent_message = 0x7f0d0027;
        public static int consent_policy_link = 0x7f0d0028;
        public static int consent_policy_unavailable = 0x7f0d0029;
        public static int consent_policy_url = 0x7f0d002a;
        public static int consent_title = 0x7f0d002b;
        public static int external_link_invalid = 0x7f0d0038;
        public static int external_share_unavailable = 0x7f0d0039;
        public static int system_screen_unavailable = 0x7f0d0055;

        private string() {
        }
    }
}
