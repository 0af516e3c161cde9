package com.talvetix.loaderlibrary;

public final class R {
    public static final class id {
        public static final int listContainer=0x7f0e0133;
        public static final int listProgressBar=0x7f0e0143;
        public static final int listProgressContainer=0x7f0e0142;
    }
    public static final class layout {
        public static final int list_with_progress=0x7f030069;
    }
    public static final class string {
        public static final int list_empty=0x7f0700ad;
    }
}
