package pk.welsavel.whatsapp;

public final class R {
    private R() {}
    public static final class drawable {
        public static int jazzcash_qr = 0x7f05001b;
        public static int nesxt_logo = 0x7f05001c;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        public static int ic_launcher_store_512 = 0x7f090002;
        private mipmap() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0b001a;
        public static int google_api_key = 0x7f0b001b;
        public static int google_app_id = 0x7f0b001c;
        public static int google_crash_reporting_api_key = 0x7f0b001d;
        public static int google_storage_bucket = 0x7f0b001e;
        public static int project_id = 0x7f0b002d;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
}
