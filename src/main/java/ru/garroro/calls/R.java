package ru.garroro.calls;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070090;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
    }

    public static final class id {
        private id() {}
        public static int btnBattery = 0x7f080058;
        public static int btnDefault = 0x7f080059;
        public static int btnLog = 0x7f08005a;
        public static int btnMic = 0x7f08005b;
        public static int btnOverlay = 0x7f08005c;
        public static int btnPerms = 0x7f08005d;
        public static int btnSync = 0x7f08005e;
        public static int check = 0x7f080068;
        public static int device = 0x7f08008a;
        public static int enabled = 0x7f0800a1;
        public static int key = 0x7f0800d5;
        public static int save = 0x7f080157;
        public static int smsEnabled = 0x7f080176;
        public static int status = 0x7f08018c;
        public static int url = 0x7f0801c6;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int btn_battery = 0x7f0f0024;
        public static int btn_check = 0x7f0f0025;
        public static int btn_default = 0x7f0f0026;
        public static int btn_log = 0x7f0f0027;
        public static int btn_mic = 0x7f0f0028;
        public static int btn_overlay = 0x7f0f0029;
        public static int btn_perms = 0x7f0f002a;
        public static int btn_save = 0x7f0f002b;
        public static int btn_sync = 0x7f0f002c;
        public static int conn = 0x7f0f0038;
        public static int grants = 0x7f0f003e;
        public static int hint = 0x7f0f0040;
        public static int label_device = 0x7f0f0043;
        public static int label_enabled = 0x7f0f0044;
        public static int label_key = 0x7f0f0045;
        public static int label_sms = 0x7f0f0046;
        public static int label_url = 0x7f0f0047;
    }
}
