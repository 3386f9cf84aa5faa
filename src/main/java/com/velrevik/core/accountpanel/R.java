package com.velrevik.core.accountpanel;

/** Shared resources for the Velrevik account panel. */
public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int panel_add_account = 2131558714;
        public static int panel_manage_account = 2131558736;
        public static int panel_hide_accounts = 2131558721;
        public static int panel_show_accounts = 2131558743;
        public static int panel_manage_devices = 2131558737;
        public static int panel_get_more = 2131558720;
        public static int panel_plan_basic = 2131558741;
        public static int panel_storage_used = 2131558750;
        public static int panel_storage_of = 2131558747;
        public static int panel_storage_percent_of = 2131558748;
        public static int panel_storage_unlimited = 2131558749;
        public static int panel_change_photo = 2131558715;
        public static int panel_language = 2131558722;
        public static int panel_language_lede = 2131558727;
        public static int panel_language_search = 2131558735;
        public static int panel_language_no_matches = 2131558730;
        public static int panel_language_empty = 2131558725;
        public static int panel_language_preferred = 2131558731;
        public static int panel_language_preferred_hint = 2131558732;
        public static int panel_language_preferred_title = 2131558733;
        public static int panel_language_add = 2131558723;
        public static int panel_language_add_title = 2131558724;
        public static int panel_language_move_up = 2131558728;
        public static int panel_language_move_down = 2131558729;
        public static int panel_language_remove = 2131558734;
        public static int panel_language_failed = 2131558726;
        public static int panel_storage_clean = 2131558745;
        public static int panel_storage_get = 2131558746;
        public static int panel_privacy_policy = 2131558742;
        public static int panel_terms = 2131558751;
        public static int panel_close = 2131558716;
        public static int panel_sign_in_again = 2131558744;
        public static int panel_account_not_found = 2131558713;
        public static int panel_network_error = 2131558738;
        public static int panel_code_wrong = 2131558718;
        public static int panel_code_send_failed = 2131558717;
        public static int panel_password_wrong = 2131558740;
        public static int panel_password_failed = 2131558739;
        public static int panel_done = 2131558719;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_panel_cloud = 2131099771;
        public static int flag_it = 2131099737;
        public static int flag_de = 2131099731;
        public static int flag_fr = 2131099736;
        public static int flag_nl = 2131099739;
        public static int flag_zh_cn = 2131099747;
        public static int flag_zh_tw = 2131099748;
        public static int flag_ja = 2131099738;
        public static int flag_vi = 2131099746;
        public static int flag_en = 2131099733;
        public static int flag_ru = 2131099741;
        public static int flag_uk = 2131099744;
        public static int flag_ro = 2131099740;
        public static int flag_el = 2131099732;
        public static int flag_sv = 2131099742;
        public static int flag_fa = 2131099734;
        public static int flag_ur = 2131099745;
        public static int flag_tr = 2131099743;
        public static int flag_fil = 2131099735;
        public static int flag_ar = 2131099730;
    }

    public static final class bool {
        private bool() {
        }

        public static int velrevik_hide_purchases = 2130903040;
    }
}
