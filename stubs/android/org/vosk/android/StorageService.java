/*
 * Stands in for the Android Vosk library's StorageService (com.alphacephei:vosk-android), which
 * the registry does not serve; the desktop jar com.alphacephei:vosk brings the same org.vosk Model
 * API. Only what AudioPass calls is here: unpack copies the model folder sourcePath from the app's
 * assets to <external files dir>/targetPath/sourcePath (skipped when the uuid file there already
 * matches the assets' one), then opens it as a Model, on a background thread, and hands the Model
 * or the IOException to the callbacks on that thread.
 */
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.vosk.Model;

public class StorageService {
    /** Receives the result of an unpack. */
    public interface Callback<R> {
        void onComplete(R result);
    }

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        new Thread(() -> {
            Model model;
            try {
                model = new Model(sync(context, sourcePath, targetPath));
            } catch (IOException e) {
                errorCallback.onComplete(e);
                return;
            }
            completeCallback.onComplete(model);
        }, "vosk-unpack").start();
    }

    /** Copies the model folder out of the assets unless the copy there is current; returns its path. */
    private static String sync(Context context, String sourcePath, String targetPath) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("No external files directory.");
        File targetDir = new File(root, targetPath);
        File result = new File(targetDir, sourcePath);
        AssetManager assets = context.getAssets();
        String uuid = readLine(assets.open(sourcePath + "/uuid"));
        File copied = new File(result, "uuid");
        if (copied.isFile() && uuid.equals(readLine(new FileInputStream(copied)))) return result.getAbsolutePath();
        deleteContents(targetDir);
        copyAssets(assets, sourcePath, targetDir);
        // The uuid goes last, so an interrupted copy is never taken for a whole one.
        copyFile(assets, sourcePath + "/uuid", targetDir);
        return result.getAbsolutePath();
    }

    private static String readLine(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    /** Copies the asset [path] (a file, or a folder with everything in it) under [targetDir]. */
    private static void copyAssets(AssetManager assets, String path, File targetDir) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            if (!path.endsWith("/uuid")) copyFile(assets, path, targetDir);
            return;
        }
        new File(targetDir, path).mkdirs();
        for (String child : children) copyAssets(assets, path + "/" + child, targetDir);
    }

    private static void copyFile(AssetManager assets, String path, File targetDir) throws IOException {
        File out = new File(targetDir, path);
        out.getParentFile().mkdirs();
        try (InputStream in = assets.open(path); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
        }
    }
}
