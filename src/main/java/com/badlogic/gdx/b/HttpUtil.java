package com.badlogic.gdx.b;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    // Fetches the URL and returns its body as text; a failed request throws
    public static String get(String urlString, String charset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(AdImageLoader.readBytes(in), charset);
        } finally {
            conn.disconnect();
        }
    }
}
