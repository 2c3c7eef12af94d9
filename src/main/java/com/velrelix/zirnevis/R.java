package com.velrelix.zirnevis;

/** Идентификаторы ресурсов. */
public final class R { private R() {}
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f0a0000; }
    public static final class string { private string() {} public static int app_name = 0x7f0c0000; }
    public static final class style  { private style()  {} public static int App = 0x7f0d0000; }
}
