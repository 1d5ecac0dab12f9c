package com.wordpress.zaltefen;

public final class R {
    public static final class array {
        public static final int calcArray=0x7f050008;
        public static final int calcValues=0x7f050009;
        public static final int juristicArray=0x7f050006;
        public static final int juristicValues=0x7f050007;
        public static final int notifArray=0x7f050004;
        public static final int notifValues=0x7f050005;
        public static final int offsetArray=0x7f050002;
        public static final int offsetValues=0x7f050003;
        public static final int soundsArray=0x7f050000;
        public static final int soundsValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int about_template=0x7f020000;
        public static final int alert_zaltefen_icon=0x7f020001;
        public static final int zaltefen_icon=0x7f020002;
        public static final int maroon_pad=0x7f020003;
        public static final int next_icon=0x7f020004;
        public static final int previous_icon=0x7f020005;
        public static final int tab_about=0x7f020006;
        public static final int tab_mosque=0x7f020007;
        public static final int tab_schedule=0x7f020008;
        public static final int tab_setting=0x7f020009;
    }
    public static final class id {
        public static final int Iqama=0x7f0a000a;
        public static final int Start=0x7f0a0009;
        public static final int TextView04=0x7f0a0008;
        public static final int about=0x7f0a0000;
        public static final int aboutemail=0x7f0a0001;
        public static final int aboutname=0x7f0a0002;
        public static final int action_refresh=0x7f0a002e;
        public static final int action_settings=0x7f0a002c;
        public static final int adView=0x7f0a0027;
        public static final int arrow_left=0x7f0a0024;
        public static final int arrow_right=0x7f0a0026;
        public static final int asr=0x7f0a0017;
        public static final int asr_iqama=0x7f0a001a;
        public static final int asr_start=0x7f0a0019;
        public static final int date=0x7f0a0025;
        public static final int dhuhr=0x7f0a0013;
        public static final int dhuhr_iqama=0x7f0a0016;
        public static final int dhuhr_start=0x7f0a0015;
        public static final int fajr=0x7f0a000b;
        public static final int fajr_iqama=0x7f0a000e;
        public static final int fajr_start=0x7f0a000d;
        public static final int isha=0x7f0a001f;
        public static final int isha_iqama=0x7f0a0022;
        public static final int isha_start=0x7f0a0021;
        public static final int maghrib=0x7f0a001b;
        public static final int maghrib_iqama=0x7f0a001e;
        public static final int maghrib_start=0x7f0a001d;
        public static final int masjid_address=0x7f0a002a;
        public static final int masjid_name=0x7f0a0029;
        public static final int masjid_select=0x7f0a002d;
        public static final int masjid_space=0x7f0a002b;
        public static final int mosquename=0x7f0a0005;
        public static final int settings_text_view=0x7f0a0028;
        public static final int sunrise=0x7f0a000f;
        public static final int sunrise_iqama=0x7f0a0012;
        public static final int sunrise_start=0x7f0a0011;
        public static final int tableLayout1=0x7f0a0003;
        public static final int tableRow0=0x7f0a0004;
        public static final int tableRow04=0x7f0a0006;
        public static final int tableRow1=0x7f0a0007;
        public static final int tableRow7=0x7f0a0023;
        public static final int textView2=0x7f0a000c;
        public static final int textView4=0x7f0a0014;
        public static final int textView5=0x7f0a0018;
        public static final int textView6=0x7f0a001c;
        public static final int textView7=0x7f0a0020;
        public static final int textview3=0x7f0a0010;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_masjid_selector=0x7f030002;
        public static final int activity_show_settings=0x7f030003;
        public static final int custom_row_view=0x7f030004;
    }
    public static final class menu {
        public static final int about=0x7f090000;
        public static final int main=0x7f090001;
        public static final int mainmenu=0x7f090002;
        public static final int masjid_selector=0x7f090003;
        public static final int show_settings=0x7f090004;
    }
    public static final class string {
        public static final int MCA=0x7f070002;
        public static final int about=0x7f070009;
        public static final int aboutName=0x7f07000b;
        public static final int aboutemail=0x7f07000a;
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070003;
        public static final int asr=0x7f070013;
        public static final int defaultTime=0x7f07000c;
        public static final int dhuhr=0x7f070012;
        public static final int fajr=0x7f070010;
        public static final int hello_world=0x7f070001;
        public static final int iqama=0x7f07000f;
        public static final int isha=0x7f070015;
        public static final int left_arrow=0x7f070016;
        public static final int maghrib=0x7f070014;
        public static final int masjid=0x7f070007;
        public static final int mca=0x7f07000d;
        public static final int right_arrow=0x7f070017;
        public static final int start=0x7f07000e;
        public static final int sunrise=0x7f070011;
        public static final int title_activity_about=0x7f070008;
        public static final int title_activity_alarm_receiver=0x7f070005;
        public static final int title_activity_masjid_selector=0x7f070006;
        public static final int title_activity_show_settings=0x7f070004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
