package com.badlogic.gdx.b;

import java.util.regex.Pattern;

public class ParseUtil {

    // Splits on the literal separator; like String.split, trailing empty parts are dropped
    public static String[] split(String str, String separator) {
        return str.split(Pattern.quote(separator));
    }

    // The number, or the default when the text is not one
    public static int parseInt(String str, int defValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    // "true" or "false" in any case, else the default
    public static boolean parseBoolean(String str, boolean defValue) {
        if ("true".equalsIgnoreCase(str)) {
            return true;
        }
        if ("false".equalsIgnoreCase(str)) {
            return false;
        }
        return defValue;
    }
}
