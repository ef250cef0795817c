/*
 * Replacement for the jaiselrahman FilePicker (com.jaiselrahman.filepicker): lists the images of
 * MediaStore (or, when it gives none, the files of the Pictures and Download folders) by name; a tap
 * toggles one, "OK" returns the chosen ones as the "MEDIA_FILES" extra (ArrayList<MediaFile>).
 */
package com.jaiselrahman.filepicker.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends Activity {
    public static final String CONFIGS = "CONFIGS";
    public static final String MEDIA_FILES = "MEDIA_FILES";

    private final ArrayList<MediaFile> files = new ArrayList<>();
    private Configurations configs;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = getIntent().getParcelableExtra(CONFIGS);
        if (configs == null) configs = new Configurations.Builder().build();
        // Only images are ever listed here, as a plain list of names; the library also shows
        // videos, audio and other files, with thumbnails, when its configuration asks for them.
        if (configs.isShowImages()) loadImages();
        List<String> names = new ArrayList<>();
        for (MediaFile file : files) names.add(file.getName());

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (configs.isSingleChoiceMode()) {
                ArrayList<MediaFile> one = new ArrayList<>();
                one.add(files.get(position));
                finishWith(one);
            } else if (list.getCheckedItemCount() > configs.getMaxSelection()) {
                list.setItemChecked(position, false);
            }
        });
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            ArrayList<MediaFile> chosen = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < files.size(); i++) {
                if (checked.get(i)) chosen.add(files.get(i));
            }
            finishWith(chosen);
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void finishWith(ArrayList<MediaFile> chosen) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MEDIA_FILES, chosen));
        finish();
    }

    /**
     * Newest first from MediaStore; the folders are read only when MediaStore gives nothing.
     */
    private void loadImages() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(images, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                add(new MediaFile(cursor.getString(1), cursor.getString(2),
                        ContentUris.withAppendedId(images, cursor.getLong(0)), cursor.getLong(3), cursor.getString(4)));
            }
        }
        // The scan of the Pictures and Download folders belongs only to this stub; the library
        // lists what MediaStore gives.
        if (!files.isEmpty()) return;
        for (String folder : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOWNLOADS}) {
            File[] found = Environment.getExternalStoragePublicDirectory(folder).listFiles();
            if (found == null) continue;
            for (File file : found) {
                String name = file.getName();
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                if (file.isFile() && mimeType != null && mimeType.startsWith("image/")) {
                    add(new MediaFile(name, file.getPath(), Uri.fromFile(file), file.length(), mimeType));
                }
            }
        }
    }

    private void add(MediaFile file) {
        if (!configs.isSkipZeroSizeFiles() || file.getSize() > 0) files.add(file);
    }
}
