package com.dalraria.floatwindow;

public final class R {
    public static final class array {
        public static final int bg_colors=0x7f070000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int f_bg=0x7f040000;
    }
    public static final class dimen {
        public static final int title_height=0x7f050001;
        public static final int title_width=0x7f050000;
    }
    public static final class drawable {
        public static final int flow_bg=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int magic=0x7f020002;
    }
    public static final class id {
        public static final int float_id=0x7f080000;
        public static final int removeWindow=0x7f080005;
        public static final int seekbar_height=0x7f080002;
        public static final int seekbar_width=0x7f080001;
        public static final int share=0x7f080006;
        public static final int spinner_color=0x7f080003;
        public static final int startWindow=0x7f080004;
    }
    public static final class layout {
        public static final int float_layout=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int btn=0x7f060001;
        public static final int color=0x7f060005;
        public static final int height=0x7f060004;
        public static final int myHandlerClick=0x7f060006;
        public static final int stop=0x7f060002;
        public static final int width=0x7f060003;
    }
}
