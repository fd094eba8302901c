package com.badlogic.gdx.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class g {

    // Copies a bundled asset into the file
    public static void a(String assetPath, File target) throws IOException {
        try (InputStream in = b_2.f_3.getAssets().open(assetPath);
             FileOutputStream out = new FileOutputStream(target)) {
            out.write(a_2.a(in));
        }
    }

    // Reads the whole stream as UTF-8 text and closes it
    public static String a(InputStream is) throws IOException {
        try (InputStream in = is) {
            return new String(a_2.a(in), StandardCharsets.UTF_8);
        }
    }
}
