package com.callalin.kaiserad.resources;

public final class R {
  public static final class mipmap {
    public static final int kaiser_app_icon=0x7f030001;
  }
  public static final class drawable {
    public static final int kaiser_push_icon=0x7f020208;
  }
}
