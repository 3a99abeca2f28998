package com.callalin.kaiserad;

public final class Manifest {
  public static final class permission {
    /**
     * Permission name scoped by the com.callalin.kaiserad package prefix.
     */
    public static final String C2D_MESSAGE="com.callalin.kaiserad.permission.C2D_MESSAGE";
  }
}
