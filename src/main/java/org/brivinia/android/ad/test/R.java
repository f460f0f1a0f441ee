package org.brivinia.android.ad.test;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int solid_black=0x7f050005;
        public static final int solid_blue=0x7f050001;
        public static final int solid_green=0x7f050002;
        public static final int solid_red=0x7f050000;
        public static final int solid_semi_black=0x7f050006;
        public static final int solid_white=0x7f050004;
        public static final int solid_yellow=0x7f050003;
    }
    public static final class drawable {
        public static final int black=0x7f020006;
        public static final int blue=0x7f020002;
        public static final int green=0x7f020003;
        public static final int icon=0x7f020000;
        public static final int red=0x7f020001;
        public static final int screen_background_black=0x7f020008;
        public static final int semi_black=0x7f020007;
        public static final int translucent_background=0x7f020009;
        public static final int transparent_background=0x7f02000a;
        public static final int white=0x7f020005;
        public static final int yellow=0x7f020004;
    }
    public static final class id {
        public static final int Button01=0x7f060003;
        public static final int FrameLayout01=0x7f060002;
        public static final int ad_holder=0x7f060000;
        public static final int next=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int test=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
