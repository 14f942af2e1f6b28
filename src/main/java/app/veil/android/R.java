package app.veil.android;

public final class R {
    public static final class color {
        public static final int veil_bg = 0x7f010000;
        public static final int veil_surface = 0x7f010004;
        public static final int veil_divider = 0x7f010003;
        public static final int veil_text = 0x7f010005;
        public static final int veil_text_secondary = 0x7f010006;
        public static final int veil_brand = 0x7f010001;
        public static final int veil_brand_dark = 0x7f010002;
    }

    public static final class drawable {
		public static final int ic_launcher_monochrome = 0x7f020007;
        public static final int ic_eye = 0x7f020004;
        public static final int ic_eye_off = 0x7f020005;
        public static final int ic_settings = 0x7f02000f;
        public static final int ic_bolt = 0x7f020001;
        public static final int ic_download = 0x7f020003;
        public static final int ic_back = 0x7f020000;
        public static final int ic_person_add = 0x7f02000d;
        public static final int ic_schedule = 0x7f02000e;
        public static final int ic_hide_chat = 0x7f020006;
        public static final int ic_new_chat = 0x7f02000a;
        public static final int ic_share = 0x7f020010;
        public static final int ic_lock = 0x7f020008;
        public static final int ic_moon = 0x7f020009;
        public static final int ic_open_in = 0x7f02000c;
        public static final int ic_notification = 0x7f02000b;
        public static final int ic_delete = 0x7f020002;
    }

    public static final class font {
        public static final int montserrat_arabic_400 = 0x7f030000;
        public static final int montserrat_arabic_500 = 0x7f030001;
        public static final int montserrat_arabic_600 = 0x7f030002;
        public static final int montserrat_arabic_700 = 0x7f030003;
    }

    public static final class id {
        public static final int veil_l10n = 0x7f040000;
        public static final int veil_l10n_skip = 0x7f040001;
        public static final int veil_l10n_watch = 0x7f040002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050003;
        public static final int ic_launcher_foreground = 0x7f050002;
        public static final int ic_launcher_background = 0x7f050001;
    }

    public static final class raw {
        public static final int e2s_pop = 0x7f060006;
        public static final int e2s_bright = 0x7f060001;
        public static final int e2s_drop = 0x7f060003;
        public static final int e2s_glass = 0x7f060004;
        public static final int e2s_soft = 0x7f060007;
        public static final int e2s_chime = 0x7f060002;
        public static final int e2s_bell = 0x7f060000;
        public static final int e2s_pluck = 0x7f060005;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int settings = 0x7f070001;
    }

    public static final class style {
        public static final int Theme_Veil = 0x7f080000;
        public static final int Theme_Veil_Main = 0x7f080002;
        public static final int Theme_Veil_Dialog = 0x7f080001;
        public static final int Theme_Veil_Settings = 0x7f080003;
    }

    public static final class xml {
        public static final int data_extraction_rules = 0x7f090000;
    }
}
