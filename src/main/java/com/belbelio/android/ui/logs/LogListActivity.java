/*
 * Builds a snapshot of the log folder once, when the screen is created. Files are sorted newest
 * first by modification time, directories are dropped, and each label shows the size in whole KB,
 * never less than 1. mLogFiles and the adapter's labels are filled in the same order, so a tapped
 * list position indexes the matching file. Files written later appear only when the activity is
 * created again.
 */
package com.belbelio.android.ui.logs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.belbelio.android.ui.activity.BaseActivity;
import com.melbezo.logger.UtilsKt;
import com.wantok.vtl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the app's log files (<filesDir>/logs, where the logger and the SDK write them), newest
 * first. Tapping one shares it, e.g. by e-mail, through the app's FileProvider.
 */
public class LogListActivity extends BaseActivity {

    private final List<File> mLogFiles = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setCustomTitle("Logs");

        // A null folder or a failed listing (listFiles returns null) leaves the list empty, so the
        // empty view shows.
        File logDir = UtilsKt.getLogDirectoryCompat(this);
        File[] files = logDir != null ? logDir.listFiles() : null;
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
            // Sorting runs before directories are skipped, so the kept files stay newest first.
            for (File file : files) {
                if (file.isFile()) {
                    mLogFiles.add(file);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (File file : mLogFiles) {
            // The division rounds down, and Math.max stops small files showing 0: a 500-byte file
            // reads 1 KB and a 2,500-byte file reads 2 KB.
            names.add(file.getName() + " (" + Math.max(1, file.length() / 1024) + " KB)");
        }

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                shareLog(mLogFiles.get(position));
            }
        });
    }

    private void shareLog(File file) {
        // The authority must match the app's declared FileProvider and the file must lie under a
        // path it exposes, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "com.wantok.vtl.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the chosen app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, file.getName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
