package com.torrizo.chronobombdu;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int isTablet=0x7f050000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int loading_bg=0x7f020002;
    }
    public static final class id {
        public static final int dfusion_layout=0x7f070000;
        public static final int loadingScreen=0x7f070001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
