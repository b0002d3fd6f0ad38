package com.brivovia.payment.core;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int com_android_billingclient_phenotype = 2131492868;
    }

    public static final class raw {
        public static final int com_android_billingclient_heterodyne_info = 2131230722;
        public static final int com_android_billingclient_registration_info = 2131230723;
    }

    public static final class layout {
        public static final int base_dialog_fragment_wrapper_normal = 2131099684;
        public static final int base_fragment_wrapper_normal = 2131099685;
        public static final int base_title_bar = 2131099686;
        public static final int common_alert_dialog = 2131099694;
        public static final int common_design_dialog = 2131099695;
        public static final int common_progress_dialog = 2131099696;
        public static final int dialog_fragment_one = 2131099698;
        public static final int main_fragment = 2131099701;
        public static final int page_webview = 2131099723;
        public static final int sub_fragment_one = 2131099727;
    }

    public static final class id {
        public static final int btn_back = 2131034219;
        public static final int btn_cancel = 2131034220;
        public static final int btn_confirm = 2131034221;
        public static final int btn_dialog = 2131034222;
        public static final int btn_exit = 2131034223;
        public static final int btn_jump_fragment_one = 2131034224;
        public static final int btn_retry = 2131034225;
        public static final int fragment_content_container = 2131034285;
        public static final int fragment_header_container = 2131034286;
        public static final int iv_back = 2131034302;
        public static final int iv_close = 2131034128;
        public static final int iv_progress = 2131034303;
        public static final int ll_error = 2131034311;
        public static final int progress_bar = 2131034331;
        public static final int state_layout = 2131034368;
        public static final int tv = 2131034396;
        public static final int tv_content = 2131034397;
        public static final int tv_content_tips = 2131034398;
        public static final int tv_error_tips = 2131034399;
        public static final int tv_title = 2131034400;
        public static final int v_divider = 2131034442;
    }

    public static final class drawable {
        public static final int bg_dialog_btn = 2130968694;
        public static final int bg_dialog_content = 2130968695;
        public static final int bg_header_bar = 2130968696;
        public static final int bg_progress_dialog_content = 2130968697;
        public static final int bg_round_btn = 2130968698;
        public static final int design_dialog_bg = 2130968749;
        public static final int ic_network_error = 2130968759;
        public static final int ic_progress_dialog = 2130968760;
        public static final int title_back_icon = 2130968783;
        public static final int title_close_icon = 2130968784;
        public static final int webview_progressbar = 2130968892;
    }

}
