package com.evbeza.foh3sec;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int filename_string=0x7f050002;
        public static final int seek=0x7f050000;
        public static final int tip=0x7f050001;
    }
    public static final class layout {
        public static final int navigation=0x7f030000;
        public static final int save_filename=0x7f030001;
    }
    public static final class raw {
        public static final int music=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int progress_tip=0x7f060003;
        public static final int tip_string=0x7f060001;
        public static final int tip_title=0x7f060002;
    }
}
