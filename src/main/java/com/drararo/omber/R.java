package com.drararo.omber;

public final class R {

    public static final class color {
        public static final int colorActionBar = 2131034153;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_baseline_add_24 = 2131165292;
        public static final int ic_baseline_menu_24 = 2131165293;
        public static final int ic_baseline_more_vert_24 = 2131165294;

        private drawable() {
        }
    }

    public static final class id {
        public static final int center = 2131230789;
        public static final int emailUs = 2131230805;
        public static final int extraMargins = 2131230809;
        public static final int fit = 2131230810;
        public static final int font_row_item_menu_remove = 2131230811;
        public static final int font_row_item_more = 2131230812;
        public static final int font_row_item_text = 2131230813;
        public static final int manageFonts = 2131230833;
        public static final int openOutside = 2131230845;
        public static final int rvFontList = 2131230853;
        public static final int selected = 2131230869;
        public static final int textView = 2131230901;
        public static final int toolbar = 2131230906;
        public static final int webview = 2131230918;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_draw = 2131427356;
        public static final int activity_fonts = 2131427357;
        public static final int activity_gallery = 2131427358;
        public static final int font_row_item = 2131427360;
        public static final int print_options = 2131427367;

        private layout() {
        }
    }

    public static final class menu {
        public static final int font_item_menu = 2131492864;
        public static final int gallery_menu = 2131492865;
        public static final int manage_fonts_menu = 2131492866;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_background = 2131558401;
        public static final int ic_launcher_foreground = 2131558402;
        public static final int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int add = 2131689499;
        public static final int app_name = 2131689501;
        public static final int center_on_page = 2131689502;
        public static final int extra_margins_pt = 2131689521;
        public static final int files = 2131689522;
        public static final int fit_to_page = 2131689523;
        public static final int manage_fonts = 2131689524;
        public static final int open_outside_file = 2131689525;
        public static final int print_selected_only = 2131689526;
        public static final int remove = 2131689527;
        public static final int request_review_menu_option_feedback = 2131689528;
        public static final int request_review_menu_option_review = 2131689529;
        public static final int request_review_menu_option_skip = 2131689530;
        public static final int request_review_msg = 2131689531;
        public static final int request_review_title = 2131689532;
        public static final int send_email_with_feedback_or_questions = 2131689534;

        private string() {
        }
    }

    public static final class style {
        public static final int ThemeOverlay_Omber_ActionBar = 2131755286;
        public static final int Theme_Omber = 2131755274;
        public static final int Theme_Omber_PopupOverlay = 2131755275;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
