package com.torbenix.unisdk.hpatchz;

public final class R {

    private R() {
    }
}
