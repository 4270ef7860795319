package com.galmebex.lib.hybridad;

public final class R {

    public static final class anim {

        public static final int alpha_in_500 = 0x7f04000a;
        public static final int alpha_out_500 = 0x7f04000b;
        public static final int steady = 0x7f040014;
        public static final int translate_in_from_bottom_500 = 0x7f040017;
        public static final int translate_in_from_right_500 = 0x7f040018;
        public static final int translate_out_to_bottom_500 = 0x7f04001b;
        public static final int translate_out_to_right_500 = 0x7f04001c;
    }

    public static final class dimen {

        public static final int activity_interstitial_tool_bar_horizontal_margin = 0x7f0a0028;
        public static final int activity_interstitial_tool_bar_vertical_margin = 0x7f0a0029;
        public static final int float_ad_web_view_height = 0x7f0a002a;
        public static final int float_ad_web_view_width = 0x7f0a002b;
        public static final int iv_finger_height = 0x7f0a002c;
        public static final int iv_finger_margin_top = 0x7f0a002d;
        public static final int iv_finger_motion_track_height = 0x7f0a002e;
        public static final int navigation_bar_height = 0x7f0a00ce;
        public static final int spinner_drop_down_list_height = 0x7f0a00e6;
        public static final int tv_instruction_margin_top = 0x7f0a002f;
        public static final int tv_instruction_text_size = 0x7f0a0030;
    }

    public static final class layout {

        public static final int activity_in_app_browser = 0x7f03001c;
        public static final int activity_interstitial = 0x7f03001d;
        public static final int spinner_more_item_1 = 0x7f03009c;
        public static final int spinner_more_item_2 = 0x7f03009d;
        public static final int spinner_view = 0x7f03009e;
    }

    public static final class color {

        public static final int gray_dd = 0x7f0e0050;
    }

    public static final class drawable {

        public static final int btn_anotheropen = 0x7f020070;
        public static final int btn_arrowback = 0x7f020071;
        public static final int btn_arrowback_d = 0x7f020072;
        public static final int btn_arrownext = 0x7f020073;
        public static final int btn_arrownext_d = 0x7f020074;
        public static final int btn_backpage = 0x7f020075;
        public static final int btn_backpage_d = 0x7f020076;
        public static final int btn_close = 0x7f020077;
        public static final int btn_copylink = 0x7f020078;
        public static final int btn_down_b = 0x7f02007b;
        public static final int btn_down_w = 0x7f02007d;
        public static final int btn_more_b = 0x7f020089;
        public static final int btn_more_w = 0x7f02008a;
        public static final int btn_nextpage = 0x7f02008e;
        public static final int btn_nextpage_d = 0x7f02008f;
        public static final int btn_openlink = 0x7f020092;
        public static final int btn_refresh = 0x7f020093;
        public static final int btn_share_b = 0x7f020094;
        public static final int btn_share_b_d = 0x7f020095;
        public static final int btn_share_w = 0x7f020096;
        public static final int btn_share_w_d = 0x7f020097;
        public static final int icon_bar = 0x7f0201ce;
        public static final int icon_hand = 0x7f0201f7;
        public static final int spinner_item_bg = 0x7f0202d3;
    }

    public static final class id {

        public static final int floating_ad_button_run_to_disappear = 0x7f100012;
        public static final int ivClose = 0x7f1000de;
        public static final int ivIcon = 0x7f10039e;
        public static final int ivMore = 0x7f1003a0;
        public static final int ivNextPage = 0x7f1000e6;
        public static final int ivOpenBrowser = 0x7f1000e7;
        public static final int ivPreviousPage = 0x7f1000e5;
        public static final int ivShare = 0x7f1000e0;
        public static final int llXXXFunc = 0x7f1000df;
        public static final int prgProgress = 0x7f1000e3;
        public static final int rlActivityTitle = 0x7f1000dd;
        public static final int rlRootView = 0x7f1000dc;
        public static final int spnSpinner = 0x7f1000e1;
        public static final int tvActivityTitle = 0x7f1000e2;
        public static final int tvTitle = 0x7f10039f;
        public static final int vSepCenter = 0x7f10039c;
        public static final int vSepTop = 0x7f10039d;
        public static final int wvWebView = 0x7f1000e4;
    }

    public static final class string {

        public static final int app_name = 0x7f0900b1;
        public static final int copy_url = 0x7f0900f2;
        public static final int no_internet = 0x7f090152;
        public static final int open_url = 0x7f090158;
        public static final int please_wait = 0x7f090161;
        public static final int refresh = 0x7f090162;
        public static final int tv_instruction_text = 0x7f090180;
    }

    public static final class style {

        public static final int udnLib_IvActivityTitleLeftImg = 0x7f0b01bb;
        public static final int udnLib_IvAlignLeft = 0x7f0b01bc;
        public static final int udnLib_IvAlignRight = 0x7f0b01bd;
        public static final int udnLib_IvAlignXXX = 0x7f0b01be;
        public static final int udnLib_RlActivityTitle = 0x7f0b01bf;
        public static final int udnLib_TvActivityTitle = 0x7f0b01c0;
        public static final int udnLib_VSepHorizontal = 0x7f0b01c1;
        public static final int udnLib_VSepSpinnerItem0 = 0x7f0b01c2;
        public static final int udnLib_VSepVertical = 0x7f0b01c3;
    }
}
