package com.talbeto.fish.util;

import android.content.Context;

import java.io.File;

/**
 * Deletes the old version's data before a new APK installs: everything under the app's external
 * files folder, which itself stays.
 */
public class FileCleaner {

    public static void deleteFiles(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            deleteContents(dir);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                LogUtils.error("--cannot delete--" + file);
            }
        }
    }
}
