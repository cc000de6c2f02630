package com.huawei.android.hms.base;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int emui_color_gray_1=0x7f050088;
        public static final int emui_color_gray_10=0x7f050089;
        public static final int emui_color_gray_7=0x7f05008a;
    }

    public static final class id {
        private id() {}

        public static final int enable_service_text=0x7f09011d;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_endisable_service=0x7f0c001c;
    }

    public static final class string {
        private string() {}

        public static final int hms_apk_not_installed_hints=0x7f13010c;
        public static final int hms_bindfaildlg_message=0x7f13010d;
        public static final int hms_bindfaildlg_title=0x7f13010e;
        public static final int hms_confirm=0x7f13010f;
        public static final int hms_is_spoof=0x7f130110;
        public static final int hms_spoof_hints=0x7f130111;
    }

    public static final class style {
        private style() {}

        public static final int Base_Translucent=0x7f140124;
    }
}
