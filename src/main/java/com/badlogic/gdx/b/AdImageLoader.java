package com.badlogic.gdx.b;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdImageLoader {

    // Directory where the ad images are cached
    public static String getImageDir() {
        // The path ends in "/" so getImageDir() + getImageName(...) joins directly into a file
        // path inside the app's internal files directory.
        return AdLoader.activity.getFilesDir().getPath() + "/.studiogamedata/";
    }

    // Full local path of an ad image
    public static String getImagePath(String dataString, AdType type) {
        return getImageDir() + getImageName(dataString, type);
    }

    // File name of an ad image for the given ad type
    public static String getImageName(String dataString, AdType type) {
        // A null id gives an empty name, so the path resolves to the cache directory itself.
        if (dataString == null) {
            return "";
        }
        if(type == AdType.bannerAd){
            // Dots become underscores, so id "a.b" is cached as "a_b_banner.jpg". The same name is
            // used for the download URL and the bundled asset path, so all three must match.
            return dataString.replace(".","_") + "_banner.jpg";
        }
        if (type == AdType.nativeAd) {
            return dataString.replace(".","_") + "_native.jpg";
        }
        if(type == AdType.fullAd){
            // Full screen images carry the orientation, so "a.b" in portrait (1) becomes
            // "a_b_full_1.jpg".
            return dataString.replace(".","_") + "_full_" + AdLoader.orientation +".jpg";
        }
        // Icon ads and any other type fall through to a .png name.
        return dataString.replace(".","_") + ".png";
    }

    /**
     * 判断一个图片是否存在
     */
    public static boolean hasImage(String adDataString, AdType type) {
        String imagePath = getImagePath(adDataString, type);
        File image = new File(imagePath);

        // A zero-length file counts as missing, so an empty file left by createNewFile causes a
        // refetch.
        if (image.exists() && image.length() > 0L) {
            return true;
        }
        return false;
    }

    // Deletes the cached image and downloads it again in the background
    public static void downloadImage(String dataString, String verKey, int version, AdType type) {
        final String imgName = getImagePath(dataString, type);

        File file = new File(imgName);
        // The old image is removed first, so hasImage() reports it missing until the new download
        // is written. The caller returns at once.
        if (file.exists()) {
            file.delete();
        }

        new Thread(() -> download(dataString, type, imgName, verKey, version, file)).start();
    }

    private static void download(String dataString, AdType type, String imgName, String verKey, int version, File file) {
        String urlStr = "";
        HttpURLConnection conn = null;

        try {
            urlStr = "https://api1.adhost.example/adpics/" + getImageName(dataString, type);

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
                saveImage(imgName, len, in, verKey, version);
            } else {
                AdLoader.log("AdImageLoader", "down fail " + urlStr + " " + code);
            }
        } catch (Exception exc) {
            // Removes any partly written file so it is not taken as cached.
            file.delete();
            AdLoader.log("AdImageLoader", "down fail " + urlStr + exc.getMessage(), exc);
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
    private static void saveImage(String imgName, long len, InputStream inputStream, String verKey, int version)
        throws IOException
    {
        SharedPreferences pref = AdLoader.prefs;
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
            byte[] buffer = readBytes(inputStream);
            fos.write(buffer);
            fos.flush();
            fos.close();

            // The version is stored only after a successful write, so a failed save keeps the old
            // version and will be retried.
            pref.edit().putInt(verKey, version).apply();
            AdLoader.log("AdImageLoader", "save okay " + imgName + " len:" + len);
        } catch (Exception exc) {
            fos.close();
            file.delete();
            AdLoader.log("AdImageLoader", "save fail " + imgName, exc);
        }
    }

    /**
     * Reads in 1 KB chunks until end of stream. The stream is left open for the caller.
     */
    static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        baos.close();
        return baos.toByteArray();
    }

    // Copies a bundled ad image from the assets unless it is already cached
    public static void copyAdImage(String dataString, String verKey, int ver, AdType type) {
        SharedPreferences pref = AdLoader.prefs;

        try {
            File file = new File(getImagePath(dataString, type));
            // An existing non-empty image wins over the bundled one, so a newer download is never
            // overwritten by the asset.
            if (file.exists() && file.length() != 0L) {
                AdLoader.log("AdImageLoader", "is exist " + dataString + " " + type);
                return;
            }

            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file.createNewFile();
            IoUtil.copyAsset("adimages/" + getImageName(dataString, type), file);

            // Records the bundled version, so a later remote load only downloads when the server's
            // version is higher.
            pref.edit().putInt(verKey, ver).apply();
        } catch (Exception exc) {
            AdLoader.log("AdImageLoader", "copyAdImg error " + dataString + " " + type, exc);
        }
    }

}
