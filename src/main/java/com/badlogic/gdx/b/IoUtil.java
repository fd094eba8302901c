package com.badlogic.gdx.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IoUtil {

    // Copies a bundled asset into the file
    public static void copyAsset(String assetPath, File target) throws IOException {
        try (InputStream in = AdLoader.activity.getAssets().open(assetPath);
             FileOutputStream out = new FileOutputStream(target)) {
            out.write(AdImageLoader.readBytes(in));
        }
    }

    // Reads the whole stream as UTF-8 text and closes it
    public static String readText(InputStream is) throws IOException {
        try (InputStream in = is) {
            return new String(AdImageLoader.readBytes(in), StandardCharsets.UTF_8);
        }
    }
}
