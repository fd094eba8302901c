/*
 * Gives a new random 36-character UUID string on each call.
 */
package com.badlogic.gdx.util;

import java.util.UUID;

public class UuidUtil {

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
