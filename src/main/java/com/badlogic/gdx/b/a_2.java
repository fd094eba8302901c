package com.badlogic.gdx.b;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {

    // Directory where the ad images are cached
    public static String a() {
        // The path ends in "/" so a() + b(...) joins directly into a file path inside the app's
        // internal files directory.
        return b_2.f_3.getFilesDir().getPath() + "/.studiogamedata/";
    }

    // Full local path of an ad image
    public static String a(String dataString, d_2 type) {
        return a() + b(dataString, type);
    }

    // File name of an ad image for the given ad type
    public static String b(String dataString, d_2 type) {
        // A null id gives an empty name, so the path resolves to the cache directory itself.
        if (dataString == null) {
            return "";
        }
        if(type == d_2.bannerAd){
            // Dots become underscores, so id "a.b" is cached as "a_b_banner.jpg". The same name is
            // used for the download URL and the bundled asset path, so all three must match.
            return dataString.replace(".","_") + "_banner.jpg";
        }
        if (type == d_2.nativeAd) {
            return dataString.replace(".","_") + "_native.jpg";
        }
        if(type == d_2.fullAd){
            // Full screen images carry the channel b_2.e, so "a.b" with channel 1 becomes
            // "a_b_full_1.jpg".
            return dataString.replace(".","_") + "_full_" + b_2.e +".jpg";
        }
        // Icon ads and any other type fall through to a .png name.
        return dataString.replace(".","_") + ".png";
    }

    /**
     * 判断一个图片是否存在
     */
    public static boolean c(String adDataString, d_2 type) {
        String imagePath = a(adDataString, type);
        File image = new File(imagePath);

        // A zero-length file counts as missing, so an empty file left by createNewFile causes a
        // refetch.
        if (image.exists() && image.length() > 0L) {
            return true;
        }
        return false;
    }

    // Deletes the cached image and downloads it again in the background
    public static void a(String dataString, String verKey, int version, d_2 type) {
        final String imgName = a(dataString, type);

        File file = new File(imgName);
        // The old image is removed first, so c() reports it missing until the new download is
        // written. The caller returns at once.
        if (file.exists()) {
            file.delete();
        }

        new Thread(() -> a(dataString, type, imgName, verKey, version, file)).start();
    }

    private static void a(String dataString, d_2 type, String imgName, String verKey, int version, File file) {
        String urlStr = "";
        HttpURLConnection conn = null;

        try {
            urlStr = "https://api1.adhost.example/adpics/" + b(dataString, type);

            URL url = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Only a 200 response is saved. Any other code leaves no file and no stored version,
            // so the next remote load retries.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                long len = conn.getContentLength();
                a(imgName, len, in, verKey, version);
            } else {
                b_2.a("AdImageLoader", "down fail " + urlStr + " " + code);
            }
        } catch (Exception exc) {
            // Removes any partly written file so it is not taken as cached.
            file.delete();
            b_2.a("AdImageLoader", "down fail " + urlStr + exc.getMessage(), exc);
        } finally {
            try {
                // Errors here are swallowed, since getInputStream can throw on a failed
                // connection.
                if (conn != null && conn.getInputStream() != null) {
                    conn.getInputStream().close();
                }
            } catch (Exception exc) {
            }
        }
    }

    // Writes the downloaded image and stores its version
    private static void a(String imgName, long len, InputStream inputStream, String verKey, int version)
        throws IOException
    {
        SharedPreferences pref = b_2.a;
        File file = new File(imgName);
        // len comes from getContentLength and is -1 when unknown, so only an exact size match
        // skips the write.
        if (file.exists() && file.length() == len) {
            return;
        }

        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(imgName);
        try {
            // The whole body is held in memory before writing.
            byte[] buffer = a(inputStream);
            fos.write(buffer);
            fos.flush();
            fos.close();

            // The version is stored only after a successful write, so a failed save keeps the old
            // version and will be retried.
            pref.edit().putInt(verKey, version).apply();
            b_2.a("AdImageLoader", "save okay " + imgName + " len:" + len);
        } catch (Exception exc) {
            fos.close();
            file.delete();
            b_2.a("AdImageLoader", "save fail " + imgName, exc);
        }
    }

    /**
     * Reads in 1 KB chunks until end of stream. The stream is left open for the caller.
     */
    static byte[] a(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        baos.close();
        byte[] content = baos.toByteArray();

        return content;
    }

    // Copies a bundled ad image from the assets unless it is already cached
    public static void b(String dataString, String verKey, int ver, d_2 type) {
        SharedPreferences pref = b_2.a;

        try {
            File file = new File(a(dataString, type));
            // An existing non-empty image wins over the bundled one, so a newer download is never
            // overwritten by the asset.
            if (file.exists() && file.length() != 0L) {
                b_2.a("AdImageLoader", "is exist " + dataString + " " + type);
                return;
            }

            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file.createNewFile();
            g.a("adimages/" + b(dataString, type), file);

            // Records the bundled version, so a later remote load only downloads when the server's
            // version is higher.
            pref.edit().putInt(verKey, ver).apply();
        } catch (Exception exc) {
            b_2.a("AdImageLoader", "copyAdImg error " + dataString + " " + type, exc);
        }
    }

}
