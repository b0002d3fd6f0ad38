package com.zenmerel.sdk;

public final class R {
  private R() { }
}
