/*
 * Keeps one shared list of saved media files. initPhotosPaths rebuilds it from Pictures/app_name,
 * keeping only jpg and mp4 in any letter case and sorting newest first by last-modified time.
 * addPhoto and addVideo put a new file at the front, so that order holds without a rescan, and
 * getNewPhotoUri reads the front entry. getFiles returns the live list itself.
 */
package com.evneren.binoculars.utils;

import android.net.Uri;
import android.os.Environment;

import com.evneren.binoculars.COM_EVNEREN_MyApplication;
import com.evneren.binoculars.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The photos (.jpg) and videos (.mp4) saved in Pictures/<app_name>, newest first.
 */
public class FileManager {

    private static FileManager instance;

    private final List<File> files = new ArrayList<>();

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public void initPhotosPaths() {
        files.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                COM_EVNEREN_MyApplication.getContext().getString(R.string.app_name));
        File[] found = folder.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; the list then
        // stays empty.
        if (found == null) {
            return;
        }
        for (File file : found) {
            String extension = Utilities.getFileExtension(file.getPath()).toLowerCase();
            if (extension.equals("jpg") || extension.equals("mp4")) {
                files.add(file);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are reversed so that larger times come first: files modified at
                // 1000 and 2000 sort as 2000, then 1000.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    public void addPhoto(String path) {
        files.add(0, new File(path));
    }

    public void addVideo(File file) {
        files.add(0, file);
    }

    public Uri getNewPhotoUri() {
        if (files.isEmpty()) {
            return null;
        }
        return Uri.fromFile(files.get(0));
    }

    public int getFilesCount() {
        return files.size();
    }

    public List<File> getFiles() {
        return files;
    }
}
