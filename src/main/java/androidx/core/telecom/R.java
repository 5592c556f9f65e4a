package androidx.core.telecom;

public final class R {
    private R() {
    }

    public static final class string {
        public static int callendpoint_name_earpiece = 2131755055;
        public static int callendpoint_name_speaker = 2131755056;
        public static int callendpoint_name_wiredheadset = 2131755057;

        private string() {
        }
    }
}
