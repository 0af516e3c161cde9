package com.talvetix.webactivity;

public final class R {
    public static final class drawable {
        public static final int browser_arrow_left = 2130837592;
        public static final int browser_arrow_left_normal = 2130837593;
        public static final int browser_arrow_left_selected = 2130837594;
        public static final int browser_arrow_right = 2130837595;
        public static final int browser_arrow_right_normal = 2130837596;
        public static final int browser_arrow_right_selected = 2130837597;
        public static final int browser_close_normal = 2130837598;
        public static final int browser_stop = 2130837599;
        public static final int browser_stop_normal = 2130837600;
        public static final int browser_stop_selected = 2130837601;
        public static final int browser_video_poster = 2130837602;
        public static final int navigation_background = 2130837829;

        public drawable() {
        }
    }
    public static final class layout {
        public static final int activity_browser = 2130903066;
        public static final int activity_video_player = 2130903069;
        public static final int browser_video_progress = 2130903072;

        public layout() {
        }
    }
    public static final class id {
        public static final int browserWeb = 2131624139;
        public static final int butBrowserLeft = 2131624143;
        public static final int butBrowserRight = 2131624144;
        public static final int butBrowserStop = 2131624145;
        public static final int butBrowserX = 2131624142;
        public static final int customViewContainer = 2131624147;
        public static final int dialogSplashProgress = 2131624170;
        public static final int layoutBrowser = 2131624138;
        public static final int prgWeb = 2131624146;
        public static final int progressBar1 = 2131624175;
        public static final int progressContainer = 2131624169;
        public static final int videoAdUiContainer = 2131624167;
        public static final int videoButton = 2131624168;
        public static final int videoView = 2131624166;
        public static final int webbackground = 2131624141;
        public static final int webtop = 2131624140;

        public id() {
        }
    }
    public static final class string {
        public static final int browser_activity_close = 2131165309;
        public static final int browser_activity_go_back = 2131165310;
        public static final int browser_activity_go_forward = 2131165311;
        public static final int browser_activity_stop_loading = 2131165312;
        public static final int video_player_error_during_playback = 2131165671;

        public string() {
        }
    }
    public static final class dimen {
        public static final int activity_vertical_margin = 2131296354;

        public dimen() {
        }
    }
    public static final class style {
        public static final int FullScreenBaseTheme = 2131230754;
        public static final int FullScreenTheme = 2131230954;

        public style() {
        }
    }
    public static final class color {
        public static final int navigation_bottom = 2131492957;
        public static final int navigation_center = 2131492958;
        public static final int navigation_top = 2131492959;

        public color() {
        }
    }
}
