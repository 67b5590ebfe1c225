package com.alviren.vtcconfig;

public final class R {
  private R() {}
  
  public static final class raw {
    private raw() {}
    
    public static final int sdkconfig = 2131558403;
  }
}
