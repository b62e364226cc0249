package com.lorletor.rental;

public final class R {
    private R() {}

    public static final class drawable {
        public static int action_add = 0x7f020000;
        public static int action_back = 0x7f020001;
        public static int action_cancel = 0x7f020002;
        public static int action_document = 0x7f020003;
        public static int action_edit = 0x7f020004;
        public static int action_export = 0x7f020005;
        public static int action_filter = 0x7f020006;
        public static int action_history = 0x7f020007;
        public static int action_info = 0x7f020008;
        public static int action_more = 0x7f020009;
        public static int action_photo = 0x7f02000a;
        public static int action_settings = 0x7f02000b;
        public static int action_share = 0x7f02000c;
        public static int action_transfer = 0x7f02000d;
        public static int action_voice = 0x7f02000e;
        public static int ic_launcher_foreground = 0x7f02000f;
        public static int nav_home = 0x7f020010;
        public static int nav_ledger = 0x7f020011;
        public static int nav_money = 0x7f020012;
        public static int nav_property = 0x7f020013;
        public static int nav_report = 0x7f020014;
        public static int section_building = 0x7f020015;
        public static int section_chart = 0x7f020016;
        public static int section_person = 0x7f020017;
        public static int section_receipt = 0x7f020018;
        public static int section_swap = 0x7f020019;
        public static int section_tenant = 0x7f02001a;
        public static int section_wallet = 0x7f02001b;
        public static int tech_button = 0x7f02001c;
        public static int warm_button = 0x7f02001d;

        private drawable() {}
    }

    public static final class color {
        public static int launcher_icon_background = 0x7f010000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class style {
        public static int TechAppTheme = 0x7f040000;
        public static int TechBaseTheme = 0x7f040001;
        public static int TechButton = 0x7f040002;
        public static int TechDialogButton = 0x7f040003;
        public static int TechDialogTheme = 0x7f040004;
        public static int WarmAppTheme = 0x7f040005;
        public static int WarmBaseTheme = 0x7f040006;
        public static int WarmButton = 0x7f040007;
        public static int WarmDialogButton = 0x7f040008;
        public static int WarmDialogTheme = 0x7f040009;

        private style() {}
    }
}
