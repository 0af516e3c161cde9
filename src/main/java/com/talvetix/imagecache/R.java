package com.talvetix.imagecache;

public final class R {
    public static final class id {
        public static final int listContainer=2131624243;
        public static final int listProgressBar=2131624259;
        public static final int listProgressContainer=2131624258;
    }
    public static final class layout {
        public static final int list_with_progress=2130903145;
    }
    public static final class string {
        public static final int list_empty=2131165357;
    }
}
