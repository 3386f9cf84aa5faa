package com.velrevik.drive;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558473;
        public static int gate_installed = 2131558601;
        public static int gate_uses_accounts = 2131558604;
        public static int gate_needs_services = 2131558602;
        public static int gate_services_explains = 2131558603;
        public static int gate_get_services = 2131558600;
        public static int action_sign_in = 2131558461;
        public static int nav_my_drive = 2131558689;
        public static int nav_recent = 2131558692;
        public static int nav_starred = 2131558694;
        public static int nav_shared_with_me = 2131558693;
        public static int nav_trash = 2131558697;
        public static int nav_pinned = 2131558690;
        public static int nav_pinned_caps = 2131558691;
        public static int nav_storage = 2131558695;
        public static int nav_transfers = 2131558696;
        public static int nav_language = 2131558688;
        public static int battery_title = 2131558840;
        public static int battery_generic = 2131558474;
        public static int battery_xiaomi = 2131558475;
        public static int action_open_settings = 2131558439;
        public static int action_back = 2131558406;
        public static int action_manage_accounts = 2131558426;
        public static int action_add_account = 2131558401;
        public static int action_sign_in_velrevik = 2131558462;
        public static int action_add_by_email = 2131558402;
        public static int accounts_title = 2131558400;
        public static int action_sort = 2131558463;
        public static int sort_name = 2131558782;
        public static int sort_newest = 2131558783;
        public static int sort_oldest = 2131558784;
        public static int sort_largest = 2131558780;
        public static int sort_smallest = 2131558785;
        public static int action_close_search = 2131558412;
        public static int action_view_notes = 2131558471;
        public static int empty_folder = 2131558507;
        public static int label_folder = 2131558613;
        public static int sort_list = 2131558781;
        public static int sort_grid = 2131558779;
        public static int action_open = 2131558437;
        public static int action_download = 2131558421;
        public static int action_customise_folder = 2131558416;
        public static int action_rename = 2131558448;
        public static int action_share = 2131558457;
        public static int label_notes = 2131558617;
        public static int label_quality = 2131558620;
        public static int label_section_icon = 2131558622;
        public static int label_section_colour = 2131558621;
        public static int label_views = 2131558624;
        public static int action_pin = 2131558442;
        public static int action_unpin = 2131558466;
        public static int action_move_to_trash = 2131558432;
        public static int notice_pinned = 2131558702;
        public static int notice_link_on = 2131558701;
        public static int notice_link_off = 2131558700;
        public static int toast_star_updated = 2131558820;
        public static int toast_removed_shared = 2131558817;
        public static int toast_folder_created = 2131558811;
        public static int toast_renamed = 2131558818;
        public static int toast_moved_trash = 2131558815;
        public static int toast_unpinned = 2131558821;
        public static int toast_restored = 2131558819;
        public static int err_action_failed = 2131558518;
        public static int action_restore = 2131558449;
        public static int label_original = 2131558618;
        public static int label_normal = 2131558616;
        public static int err_load_file = 2131558525;
        public static int empty_no_subfolders = 2131558510;
        public static int transfer_folder = 2131558825;
        public static int action_download_with = 2131558422;
        public static int hint_needs_browser = 2131558605;
        public static int action_open_web = 2131558440;
        public static int share_via_drive = 2131558771;
        public static int hint_tap_details = 2131558606;
        public static int state_in_progress = 2131558794;
        public static int text_truncated = 2131558809;
        public static int player_back_10 = 2131558752;
        public static int player_forward_10 = 2131558753;
        public static int action_pause = 2131558441;
        public static int action_resume = 2131558450;
        public static int label_playback_speed = 2131558619;
        public static int transfer_unreadable_size = 2131558829;
        public static int state_finished_size = 2131558793;
        public static int state_uploaded = 2131558802;
        public static int action_delete_forever = 2131558418;
        public static int err_download_failed = 2131558522;
        public static int quality_original = 2131558755;
        public static int quality_auto = 2131558754;
        public static int selection_count = 2131558759;
        public static int action_close = 2131558411;
        public static int action_retry = 2131558451;
        public static int label_browser = 2131558611;
        public static int download_via_drive = 2131558504;
        public static int download_via_browser = 2131558503;
        public static int confirm_large_moment = 2131558498;
        public static int empty_shared_body = 2131558513;
        public static int empty_nothing_here = 2131558512;
        public static int empty_trash_body = 2131558515;
        public static int action_empty_trash = 2131558423;
        public static int label_has_notes = 2131558615;
        public static int label_unlimited = 2131558623;
        public static int toast_moved = 2131558814;
        public static int action_select_all = 2131558454;
        public static int transfer_upload = 2131558830;
        public static int state_uploading = 2131558803;
        public static int label_auto = 2131558610;
        public static int state_downloaded = 2131558787;
        public static int state_downloading = 2131558788;
        public static int action_invert_selection = 2131558425;
        public static int action_cancel = 2131558407;
        public static int share_title = 2131558770;
        public static int label_default = 2131558612;
        public static int action_new = 2131558433;
        public static int share_can_view = 2131558761;
        public static int share_shared_with_you = 2131558768;
        public static int action_remove = 2131558445;
        public static int share_only_you = 2131558765;
        public static int share_someone_else = 2131558769;
        public static int action_more_options = 2131558429;
        public static int share_visitors_delete = 2131558773;
        public static int share_visitors_delete_hint = 2131558774;
        public static int share_visitors_upload = 2131558775;
        public static int share_visitors_upload_hint = 2131558776;
        public static int state_finished = 2131558792;
        public static int empty_no_shared = 2131558509;
        public static int state_deleting = 2131558786;
        public static int confirm_cant_undo = 2131558494;
        public static int confirm_delete_item = 2131558496;
        public static int confirm_delete_forever = 2131558495;
        public static int delete_forever_warning = 2131558502;
        public static int empty_view = 2131558517;
        public static int state_failed = 2131558791;
        public static int err_could_not_remove_access = 2131558521;
        public static int share_failed_with = 2131558763;
        public static int err_read_file = 2131558527;
        public static int action_save = 2131558452;
        public static int label_folder_name = 2131558614;
        public static int share_people_access = 2131558766;
        public static int action_remove_shared = 2131558446;
        public static int share_link_off = 2131558764;
        public static int action_clear_selection = 2131558410;
        public static int action_minimize = 2131558427;
        public static int action_selection_options = 2131558455;
        public static int action_copy_link = 2131558413;
        public static int action_show_in_drive = 2131558460;
        public static int colour_purple = 2131558491;
        public static int colour_blue = 2131558488;
        public static int colour_green = 2131558489;
        public static int colour_amber = 2131558487;
        public static int colour_pink = 2131558490;
        public static int colour_teal = 2131558493;
        public static int colour_red = 2131558492;
        public static int action_done = 2131558420;
        public static int action_create = 2131558414;
        public static int share_shared_folder = 2131558767;
        public static int action_upload = 2131558468;
        public static int shared_by_view = 2131558778;
        public static int action_new_folder = 2131558434;
        public static int action_up = 2131558467;
        public static int transfer_failed_named = 2131558824;
        public static int hint_trash = 2131558607;
        public static int action_add_person = 2131558404;
        public static int share_anyone_link = 2131558760;
        public static int state_waiting_network = 2131558804;
        public static int state_downloading_ellipsis = 2131558789;
        public static int state_needs_attention = 2131558796;
        public static int action_fullscreen = 2131558424;
        public static int empty_try_different = 2131558516;
        public static int action_move = 2131558430;
        public static int action_stop = 2131558464;
        public static int empty_no_results = 2131558508;
        public static int action_search = 2131558453;
        public static int err_update_failed = 2131558529;
        public static int toast_folder_updated = 2131558812;
        public static int action_share_ellipsis = 2131558458;
        public static int transfers_keep_running = 2131558833;
        public static int notif_uploading_files = 2131558711;
        public static int notif_uploading_many = 2131558712;
        public static int transfer_size_of = 2131558828;
        public static int notif_uploading = 2131558710;
        public static int channel_transfers_desc = 2131558484;
        public static int transfer_verb_name = 2131558831;
        public static int state_starting = 2131558801;
        public static int state_interrupted = 2131558795;
        public static int toast_deleted_forever = 2131558810;
        public static int err_load_sharing = 2131558526;
        public static int action_create_folder = 2131558415;
        public static int action_share_named = 2131558459;
        public static int err_could_not_change_role = 2131558519;
        public static int err_could_not_remove = 2131558520;
        public static int action_remove_starred = 2131558447;
        public static int action_add_starred = 2131558405;
        public static int action_delete = 2131558417;
        public static int action_open_folder = 2131558438;
        public static int action_upload_files = 2131558469;
        public static int action_upload_folder = 2131558470;
        public static int confirm_empty_trash = 2131558497;
        public static int toast_notes_saved = 2131558816;
        public static int notif_failed = 2131558705;
        public static int notif_cancel = 2131558703;
        public static int notif_upload_done = 2131558709;
        public static int notif_pause = 2131558706;
        public static int notif_paused_named = 2131558707;
        public static int notif_downloading = 2131558704;
        public static int channel_transfers = 2131558483;
        public static int transfer_interrupted = 2131558826;
        public static int err_transfer_failed = 2131558528;
        public static int transfer_mediastore_rejected = 2131558827;
        public static int empty_trash = 2131558514;
        public static int empty_no_transfers = 2131558511;
        public static int transfers_empty_hint = 2131558832;
        public static int empty_finished_transfers = 2131558506;
        public static int action_clear = 2131558408;
        public static int action_clear_log = 2131558409;
        public static int action_add_notes = 2131558403;
        public static int action_deselect_all = 2131558419;
        public static int action_more = 2131558428;
        public static int action_move_here = 2131558431;
        public static int action_next = 2131558435;
        public static int action_not_now = 2131558436;
        public static int action_play = 2131558443;
        public static int action_previous = 2131558444;
        public static int action_settings = 2131558456;
        public static int action_undo = 2131558465;
        public static int err_language_failed = 2131558523;
        public static int err_load_drive = 2131558524;
        public static int err_upload_failed = 2131558530;
        public static int notif_resume = 2131558708;
        public static int share_editor = 2131558762;
        public static int share_viewer = 2131558772;
        public static int shared_by_edit = 2131558777;
        public static int state_paused = 2131558799;
        public static int state_playing = 2131558800;
        public static int toast_language_updated = 2131558813;
        public static int action_open_menu = 2131558850;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_pause = 2131099772;
        public static int ic_play = 2131099773;
        public static int ic_f_video = 2131099762;
        public static int ic_f_music = 2131099759;
        public static int ic_skip_prev = 2131099775;
        public static int ic_skip_next = 2131099774;
        public static int ic_fs_enter = 2131099764;
        public static int ic_fs_exit = 2131099765;
        public static int ic_f_pdf = 2131099760;
        public static int ic_sort = 2131099776;
        public static int ic_f_file = 2131099757;
        public static int ic_f_doc = 2131099756;
        public static int ic_f_sheet = 2131099761;
        public static int ic_f_code = 2131099755;
        public static int ic_f_zip = 2131099763;
        public static int ic_f_image = 2131099758;
        public static int ic_item_folder = 2131099767;
        public static int ic_item_file = 2131099766;
        public static int ic_view_grid = 2131099777;
        public static int ic_view_list = 2131099778;
        public static int ic_velrevik_drive = 2131099770;
        public static int ic_launcher_fg = 2131099768;
        public static int ic_music_art = 2131099769;
        public static int ic_check = 2131099779;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_bg = 2130968587;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int confirm_delete_items = 2131492864;
        public static int item_count = 2131492867;
        public static int notice_deleted_forever = 2131492868;
        public static int notice_restored = 2131492869;
        public static int progress_deleting = 2131492870;
        public static int progress_restoring = 2131492871;
        public static int transfer_files = 2131492872;
        public static int transfer_finished = 2131492873;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_VelrevikDrive = 2131623983;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
    }
}
