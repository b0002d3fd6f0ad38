package com.torbenix.miscutil;

public final class R {
    private R() {}
}
