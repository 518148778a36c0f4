/*
 * Shows the files FileManager holds, by name and in the same order, and opens a tapped one with
 * the system viewer. The viewer gets a FileProvider content Uri and read permission for it. The
 * names list and the files list are built in one pass, so a row's position indexes straight into
 * files.
 */
package com.evneren.binoculars;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.evneren.binoculars.utils.FileManager;
import com.evneren.binoculars.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved photos and videos, newest first, each by its name. A tap opens it in the system's
 * viewer.
 */
public class COM_EVNEREN_MyCreation extends Activity {

    private List<File> files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_evneren_activity_my_creation);
        // The list is copied so that later changes to FileManager's list cannot shift the
        // positions the click handler relies on; the folder is not rescanned here, so only what
        // was loaded or added earlier appears.
        files = new ArrayList<>(FileManager.getInstance().getFiles());

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView listCreations = findViewById(R.id.listCreations);
        // When names is empty, the list view hides and txtEmpty shows in its place.
        listCreations.setEmptyView(findViewById(R.id.txtEmpty));
        listCreations.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listCreations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openFile(files.get(position));
            }
        });
    }

    private void openFile(File file) {
        // Only an mp4 extension, in any letter case, counts as video; every other file, such as a
        // jpg, is offered as an image.
        String type = Utilities.getFileExtension(file.getPath()).equalsIgnoreCase("mp4") ? "video/*" : "image/*";
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
