package com.bratatra.backgrounddownload;

public final class R {
  private R() {}
  
  public static final class drawable {
    private drawable() {}
    
    public static final int ic_stat_notification_active = 2131165344;
  }
}
