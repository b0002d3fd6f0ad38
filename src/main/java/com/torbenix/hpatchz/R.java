package com.torbenix.hpatchz;

public final class R {
    private R() {
    }
}
