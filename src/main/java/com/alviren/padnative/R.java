package com.alviren.padnative;

public final class R {
  private R() {}
}
