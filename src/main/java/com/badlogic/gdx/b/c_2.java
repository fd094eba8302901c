package com.badlogic.gdx.b;

/**
 * The bundled default lists of icon, full, banner and native ads, as b_2.d() reads them from
 * assets/adimages/adConfig.txt ("id:version" lines).
 */
public class c_2 {
    public static String a;
    public static String b;
    public static String c;
    public static String d;
}
