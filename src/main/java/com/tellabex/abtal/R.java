package com.tellabex.abtal;

public final class R {
    private R(){}

    public static final class mipmap {
        private mipmap(){}
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class raw {
        private raw(){}
        public static final int whip = 0x7f020029;
        public static final int snort = 0x7f020024;
        public static final int coin = 0x7f020003;
        public static final int bell = 0x7f020000;
        public static final int whinny = 0x7f020027;
        public static final int whinny2 = 0x7f020028;
        public static final int cash = 0x7f020002;
        public static final int rein = 0x7f020023;
        public static final int turn = 0x7f020026;
        public static final int hit = 0x7f020020;
        public static final int crowd = 0x7f02001c;
        public static final int gallop = 0x7f02001f;
        public static final int horses_amb = 0x7f020021;
        public static final int trot = 0x7f020025;
        public static final int bugle = 0x7f020001;
        public static final int mount = 0x7f020022;
        public static final int com_back_early = 0x7f020005;
        public static final int com_back_mid = 0x7f020006;
        public static final int com_cup = 0x7f020007;
        public static final int com_final = 0x7f020009;
        public static final int com_final_chase = 0x7f02000a;
        public static final int com_final_lead = 0x7f02000b;
        public static final int com_lead_early = 0x7f02000d;
        public static final int com_lead_mid = 0x7f02000e;
        public static final int com_lose = 0x7f02000f;
        public static final int com_mid_early = 0x7f020010;
        public static final int com_mid_mid = 0x7f020011;
        public static final int com_obs_left = 0x7f020012;
        public static final int com_obs_mid = 0x7f020013;
        public static final int com_obs_right = 0x7f020014;
        public static final int com_ready = 0x7f020015;
        public static final int com_second = 0x7f020016;
        public static final int com_start = 0x7f020017;
        public static final int com_third = 0x7f020018;
        public static final int com_welcome = 0x7f020019;
        public static final int com_win = 0x7f02001a;
        public static final int com_win_close = 0x7f02001b;
        public static final int eat = 0x7f02001e;
        public static final int com_avoid = 0x7f020004;
        public static final int crowd_win = 0x7f02001d;
        public static final int com_exhausted = 0x7f020008;
        public static final int com_hit = 0x7f02000c;
    }

    public static final class string {
        private string(){}
        public static final int app_name = 0x7f030000;
    }
}
