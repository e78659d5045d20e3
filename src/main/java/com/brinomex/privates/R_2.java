/*
 * Holds integer identifiers grouped into four nested classes, drawable, id, layout and string,
 * each exposed as public static final int constants. Neither the outer class nor any nested class
 * can be instantiated, because every constructor is private, so the values are reached only
 * through static access such as R_2.layout.jpush_banner. Every field is a compile-time constant,
 * so the Java compiler copies each value into the code that reads it, and changing one here only
 * takes effect once that code is recompiled.
 */
package com.brinomex.privates;

public final class R_2 {
    /**
     * Private so the outer class serves only as a namespace for the nested constant groups.
     */
    private R_2() {}

    public static final class drawable {
        public static final int jpush_btn_blue_bg = 0x7f0700b5;
        public static final int jpush_btn_grey_bg = 0x7f0700b6;
        public static final int jpush_cancel_btn_bg = 0x7f0700b7;
        public static final int jpush_close = 0x7f0700b8;
        public static final int jpush_interstitial_bg = 0x7f0700bb;

        private drawable() {}
    }

    public static final class id {
        public static final int banner = 0x7f08005e;
        public static final int banner_content = 0x7f08005f;
        public static final int bg_view = 0x7f080064;
        public static final int btn_countdown = 0x7f08006f;
        public static final int btn_one = 0x7f080070;
        public static final int btn_parent_view = 0x7f080071;
        public static final int btn_two = 0x7f080072;
        public static final int container = 0x7f08008a;
        public static final int content_view = 0x7f08008d;
        public static final int countdown_container = 0x7f080091;
        public static final int frame = 0x7f0800d5;
        public static final int image = 0x7f0800ec;
        public static final int image_close = 0x7f0800ed;
        public static final int image_only = 0x7f0800ee;
        public static final int image_small = 0x7f0800ef;
        public static final int img_bottom_close = 0x7f0800f2;
        public static final int img_top_close = 0x7f0800f3;
        public static final int margeview = 0x7f08010c;
        public static final int parent = 0x7f08016d;
        public static final int text_content = 0x7f0801e5;
        public static final int text_title = 0x7f0801ea;
        public static final int view1 = 0x7f08020f;
        public static final int view2 = 0x7f080210;

        private id() {}
    }

    public static final class layout {
        public static final int jpush_banner = 0x7f0b003c;
        public static final int jpush_full = 0x7f0b003d;
        public static final int jpush_interstitial = 0x7f0b003e;

        private layout() {}
    }

    /**
     * These are four separate constants that differ only by suffix and are not indexed, so code
     * that picks one by level must name the field directly.
     */
    public static final class string {
        public static final int BRINOMEX_PRIVATES_CHANNEL_high = 0x7f110000;
        public static final int BRINOMEX_PRIVATES_CHANNEL_low = 0x7f110001;
        public static final int BRINOMEX_PRIVATES_CHANNEL_normal = 0x7f110002;
        public static final int BRINOMEX_PRIVATES_CHANNEL_silence = 0x7f110003;

        private string() {}
    }
}
