package com.torbenix.unisdk.appsflyer;

public final class R {
    private R() {}

    public static final class xml {
        public static final int appsflyer_backup_rules = 0x7f0c0002;
        public static final int appsflyer_data_extraction_rules = 0x7f0c0003;

        private xml() {}
    }
}
