package com.fentebex.oneround;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_accent = 2131034145;
        public static int brand_primary = 2131034146;
        public static int scan_button_red = 2131035072;
        public static int scan_button_red_pressed = 2131035073;
        public static int scan_button_tint = 2131035074;
        public static int scanner_error = 2131035075;
        public static int scanner_overlay_background = 2131035076;
        public static int scanner_success = 2131035077;
        public static int scanner_warning = 2131035078;
        public static int splash_background = 2131035083;
        public static int surface = 2131035084;
        public static int text_primary = 2131035091;
        public static int text_secondary = 2131035092;
        public static int white = 2131035095;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_barcode_scan = 2131165340;
        public static int ic_refresh = 2131165360;
        public static int ic_stat_notification = 2131165362;
        public static int scanner_count_background = 2131165495;
        public static int scanner_quantity_panel_background = 2131165496;
        public static int splash_screen = 2131165497;

        private drawable() {
        }
    }

    public static final class id {
        public static int error_message = 2131230912;
        public static int error_panel = 2131230913;
        public static int page_progress = 2131231096;
        public static int retry_button = 2131231120;
        public static int root = 2131231126;
        public static int scan_button = 2131231133;
        public static int scanner_bottom_panel = 2131231134;
        public static int scanner_close_button = 2131231135;
        public static int scanner_count = 2131231136;
        public static int scanner_current_quantity = 2131231137;
        public static int scanner_error_barcode = 2131231138;
        public static int scanner_panel = 2131231139;
        public static int scanner_preview = 2131231140;
        public static int scanner_product_link_button = 2131231141;
        public static int scanner_product_link_panel = 2131231142;
        public static int scanner_product_name = 2131231143;
        public static int scanner_quantity_prompt = 2131231155;
        public static int scanner_quantity_row_1 = 2131231156;
        public static int scanner_quantity_row_2 = 2131231157;
        public static int scanner_quantity_summary = 2131231158;
        public static int scanner_quantity_panel = 2131231154;
        public static int scanner_quantity_1 = 2131231144;
        public static int scanner_quantity_2 = 2131231146;
        public static int scanner_quantity_3 = 2131231147;
        public static int scanner_quantity_4 = 2131231148;
        public static int scanner_quantity_5 = 2131231149;
        public static int scanner_quantity_6 = 2131231150;
        public static int scanner_quantity_7 = 2131231151;
        public static int scanner_quantity_8 = 2131231152;
        public static int scanner_quantity_9 = 2131231153;
        public static int scanner_quantity_10 = 2131231145;
        public static int scanner_rescan_button = 2131231159;
        public static int scanner_reticle = 2131231160;
        public static int scanner_retry_button = 2131231161;
        public static int scanner_sales_target_button = 2131231162;
        public static int scanner_status = 2131231163;
        public static int scanner_torch_button = 2131231164;
        public static int swipe_refresh = 2131231223;
        public static int web_view = 2131231293;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int sectigo_public_server_auth_ca_dv_r36 = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int barcode_empty = 2131755038;
        public static int barcode_input_missing = 2131755039;
        public static int camera_permission_required = 2131755058;
        public static int camera_permission_settings = 2131755059;
        public static int camera_scan = 2131755060;
        public static int camera_scan_content_description = 2131755061;
        public static int camera_scan_error = 2131755062;
        public static int external_app_error = 2131755088;
        public static int file_chooser_error = 2131755092;
        public static int notification_channel_description = 2131755216;
        public static int notification_channel_name = 2131755217;
        public static int open_barcode_page_first = 2131755218;
        public static int play_update_from_google_play = 2131755224;
        public static int retry = 2131755225;
        public static int scanner_action_required = 2131755226;
        public static int scanner_add_quantity_1 = 2131755227;
        public static int scanner_add_quantity_1_description = 2131755230;
        public static int scanner_add_quantity_2 = 2131755231;
        public static int scanner_add_quantity_2_description = 2131755232;
        public static int scanner_add_quantity_3 = 2131755233;
        public static int scanner_add_quantity_3_description = 2131755234;
        public static int scanner_add_quantity_4 = 2131755235;
        public static int scanner_add_quantity_4_description = 2131755236;
        public static int scanner_add_quantity_5 = 2131755237;
        public static int scanner_add_quantity_5_description = 2131755238;
        public static int scanner_add_quantity_6 = 2131755239;
        public static int scanner_add_quantity_6_description = 2131755240;
        public static int scanner_add_quantity_7 = 2131755241;
        public static int scanner_add_quantity_7_description = 2131755242;
        public static int scanner_add_quantity_8 = 2131755243;
        public static int scanner_add_quantity_8_description = 2131755244;
        public static int scanner_add_quantity_9 = 2131755245;
        public static int scanner_add_quantity_9_description = 2131755246;
        public static int scanner_add_quantity_10 = 2131755228;
        public static int scanner_add_quantity_10_description = 2131755229;
        public static int scanner_busy = 2131755247;
        public static int scanner_camera_error = 2131755248;
        public static int scanner_close = 2131755249;
        public static int scanner_count = 2131755250;
        public static int scanner_current_cart_quantity = 2131755251;
        public static int scanner_duplicate = 2131755252;
        public static int scanner_error = 2131755253;
        public static int scanner_error_barcode = 2131755254;
        public static int scanner_guide = 2131755255;
        public static int scanner_missing_product_link_guide = 2131755256;
        public static int scanner_previewing = 2131755257;
        public static int scanner_processing = 2131755258;
        public static int scanner_product_link = 2131755259;
        public static int scanner_product_link_description = 2131755260;
        public static int scanner_product_link_open_error = 2131755261;
        public static int scanner_product_link_opening = 2131755262;
        public static int scanner_quantity_added = 2131755263;
        public static int scanner_quantity_adding = 2131755264;
        public static int scanner_quantity_check_result = 2131755265;
        public static int scanner_quantity_check_result_description = 2131755266;
        public static int scanner_quantity_max_reached = 2131755267;
        public static int scanner_quantity_prompt = 2131755268;
        public static int scanner_quantity_replay_expired = 2131755269;
        public static int scanner_quantity_restoring = 2131755270;
        public static int scanner_quantity_uncertain = 2131755271;
        public static int scanner_rescan = 2131755272;
        public static int scanner_rescan_description = 2131755273;
        public static int scanner_retry = 2131755274;
        public static int scanner_sales_target_available = 2131755275;
        public static int scanner_sales_target_description = 2131755276;
        public static int scanner_sales_target_disabled = 2131755277;
        public static int scanner_sales_target_disabled_description = 2131755278;
        public static int scanner_sales_target_matched = 2131755279;
        public static int scanner_sales_target_matching = 2131755280;
        public static int scanner_sales_target_unavailable = 2131755281;
        public static int scanner_starting = 2131755282;
        public static int scanner_success = 2131755283;
        public static int scanner_title = 2131755284;
        public static int scanner_torch_off = 2131755285;
        public static int scanner_torch_on = 2131755286;
        public static int scanner_unresolved_cancel = 2131755287;
        public static int scanner_unresolved_confirm = 2131755288;
        public static int scanner_unresolved_message = 2131755289;
        public static int scanner_unresolved_title = 2131755290;
        public static int ssl_error_detail = 2131755297;
        public static int web_content_description = 2131755299;
        public static int web_error_default = 2131755300;
        public static int web_error_detail = 2131755301;
        public static int web_error_title = 2131755302;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Oneround = 2131820671;
        public static int Theme_Oneround = 2131821393;
        public static int Theme_Oneround_Starting = 2131821394;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951623;

        private xml() {
        }
    }
}
