package com.briberen.jianpu;

public final class R {

    public static final class id {
        public static int back = 2131230782;
        public static int badge = 2131230783;
        public static int empty = 2131230803;
        public static int fontDown = 2131230807;
        public static int fontUp = 2131230808;
        public static int headerTitle = 2131230812;
        public static int hotWords = 2131230816;
        public static int input = 2131230822;
        public static int landscapeToggle = 2131230826;
        public static int libraryStatus = 2131230827;
        public static int list = 2131230830;
        public static int meta = 2131230834;
        public static int modeChips = 2131230836;
        public static int nextPage = 2131230839;
        public static int openDynamic = 2131230847;
        public static int pageInfo = 2131230848;
        public static int photo = 2131230850;
        public static int pitchDown = 2131230851;
        public static int pitchUp = 2131230852;
        public static int playButton = 2131230853;
        public static int prevPage = 2131230855;
        public static int progress = 2131230856;
        public static int resultHint = 2131230861;
        public static int retry = 2131230862;
        public static int save = 2131230865;
        public static int scoreView = 2131230866;
        public static int searchButton = 2131230871;
        public static int singer = 2131230887;
        public static int singerHint = 2131230888;
        public static int songMeta = 2131230889;
        public static int sourceTag = 2131230890;
        public static int speedDown = 2131230893;
        public static int speedUp = 2131230894;
        public static int statusLine = 2131230899;
        public static int title = 2131230921;
        public static int toolbarTitle = 2131230924;

        private id() {
        }
    }

    private R() {
    }

    public static final class drawable {
        public static int bg_badge = 2131165263;
        public static int bg_button = 2131165264;
        public static int bg_button_dark = 2131165265;
        public static int bg_card = 2131165266;
        public static int bg_chip = 2131165267;
        public static int bg_input = 2131165268;
        public static int ic_launcher_foreground = 2131165283;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_dynamic_list = 2131427356;
        public static int activity_dynamic_score = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_score = 2131427359;
        public static int item_dynamic_song = 2131427363;
        public static int item_result = 2131427364;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_JianPu = 2131624202;

        private style() {
        }
    }
}
