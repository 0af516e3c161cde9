package com.talvetix.twittershare;

public final class R {

    public static final class id {
        public static final int butCancel = 2131624160;
        public static final int butPost = 2131624159;
        public static final int listContainer = 2131624243;
        public static final int listProgressBar = 2131624259;
        public static final int listProgressContainer = 2131624258;
        public static final int messageBody = 2131624157;
        public static final int msg = 2131624156;
        public static final int switchUser = 2131624161;
        public static final int tweetProgress = 2131624165;
        public static final int twitterDone = 2131624164;
        public static final int twitterWeb = 2131624163;
        public static final int twitterWebLayout = 2131624162;
        public static final int userTwit = 2131624158;
    }

    public static final class layout {
        public static final int activity_twitter_share = 2130903068;
        public static final int list_with_progress = 2130903145;
    }

    public static final class string {
        public static final int list_empty = 2131165357;
        public static final int share_twitter_login_title = 2131165588;
        public static final int share_twitter_no_connection = 2131165589;
        public static final int share_twitter_post_button = 2131165590;
        public static final int share_twitter_posting_as = 2131165591;
        public static final int share_twitter_sent = 2131165592;
        public static final int share_twitter_switch_user = 2131165593;
        public static final int share_twitter_title = 2131165594;
        public static final int share_twitter_too_long = 2131165595;
        public static final int share_twitter_your_message = 2131165596;
    }

    public static final class style {
        public static final int DialogBaseTheme = 2131230752;
        public static final int DialogTheme = 2131230947;
    }
}
