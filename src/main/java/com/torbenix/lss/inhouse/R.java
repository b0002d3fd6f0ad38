package com.torbenix.lss.inhouse;

public final class R {
    private R() {}

    public static final class mipmap {
        public static final int app_icon = 0x7f070000;
        public static final int app_icon_round = 0x7f070001;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f090005;
        public static final int game_view_content_description = 0x7f09000b;

        private string() {}
    }
}
