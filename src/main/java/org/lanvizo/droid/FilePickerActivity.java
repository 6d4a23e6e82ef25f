/*
 * Lets the user browse the device file system and returns the chosen file as a file URI result.
 * Each directory is listed on a background thread and applied on the UI thread only if it is still
 * the latest request and the activity is alive. The list shows an up row when a parent exists,
 * then folders before files, both in case-insensitive name order. Tapping a folder or the up row,
 * or pressing Back, opens another directory; tapping a file finishes with RESULT_OK.
 */
package org.lanvizo.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shared by all instances through the static lastDir, so the next picker starts where the last one
 * ended.
 */
public class FilePickerActivity extends BaseActivity {
    // The last directory is remembered across calls.
    private static File lastDir;

    private ListView list;
    private TextView textEmpty;
    /**
     * Rows shown by the adapter; only replaced on the UI thread after a load finishes.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();
    private BaseAdapter adapter;
    private File dir;
    // Reading a directory happens off the UI thread; the generation counter
    // drops results from folders the user has already left.
    private int loadGen;
    /**
     * Set in onDestroy so load results arriving afterwards are ignored.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        setTitle(R.string.files_title);
        setContentView(R.layout.filepicker);

        setupHeader(false);
        list = (ListView) findViewById(R.id.listFiles);
        textEmpty = (TextView) findViewById(R.id.textEmpty);

        adapter = new FileAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions map directly to entries; the up row, when present, is always position
                // 0.
                Entry e = entries.get(position);
                if (e.up) {
                    open(dir.getParentFile(), false);
                } else if (e.dir) {
                    open(e.file, false);
                } else {
                    // The result carries only the file URI; the caller reads the file itself.
                    Intent r = new Intent();
                    r.setData(Uri.fromFile(e.file));
                    setResult(RESULT_OK, r);
                    finish();
                }
            }
        });

        // Starting order: the remembered folder if it still is a directory, else external storage
        // when mounted, else the root "/".
        File start = lastDir;
        if (start == null || !start.isDirectory()) {
            start = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory()
                : new File("/");
        }
        open(start, true);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    // Reads the directory in the background. If it is unreadable and
    // fallbackToRoot is set, the root directory is tried next.
    private void open(final File d, final boolean fallbackToRoot) {
        // Each call takes a new generation; results from any earlier call are discarded when they
        // arrive.
        final int gen = ++loadGen;
        new Thread(new Runnable() {
            public void run() {
                // listFiles returns null for a folder that cannot be read, which marks the load
                // unreadable.
                File[] files = d == null ? null : d.listFiles();
                final ArrayList<Entry> result = new ArrayList<Entry>();
                final boolean readable = files != null;
                if (readable) {
                    for (int i = 0; i < files.length; i++) {
                        Entry e = new Entry();
                        e.file = files[i];
                        e.dir = files[i].isDirectory();
                        e.size = e.dir ? 0 : files[i].length();
                        result.add(e);
                    }
                    // Folders come before files; within each group names compare in lower case, so
                    // "b" sorts after "A".
                    Collections.sort(result, new Comparator<Entry>() {
                        public int compare(Entry a, Entry b) {
                            if (a.dir != b.dir) return a.dir ? -1 : 1;
                            return a.file.getName().toLowerCase().compareTo(
                                b.file.getName().toLowerCase());
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The check runs on the UI thread, where loadGen is changed, so a newer
                        // open always wins.
                        if (destroyed || gen != loadGen) return;
                        if (!readable) {
                            Toast.makeText(FilePickerActivity.this,
                                R.string.files_unreadable,
                                Toast.LENGTH_SHORT).show();
                            // Only the first open passes true, so a failing root falls back no
                            // further and the list stays as it was.
                            if (fallbackToRoot) {
                                open(new File("/"), false);
                            }
                            return;
                        }
                        dir = d;
                        lastDir = d;
                        setTitle(d.getPath());
                        entries.clear();
                        // The root has no parent, so it gets no up row.
                        if (d.getParentFile() != null) {
                            Entry up = new Entry();
                            up.up = true;
                            entries.add(up);
                        }
                        entries.addAll(result);
                        adapter.notifyDataSetChanged();
                        list.setSelection(0);
                        // The empty message depends on the real entries only, so it also shows
                        // when the up row is the only row.
                        textEmpty.setVisibility(result.isEmpty()
                            ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up only when a readable parent exists; otherwise the default handling closes
        // the picker.
        if (keyCode == KeyEvent.KEYCODE_BACK && dir != null &&
                dir.getParentFile() != null && dir.getParentFile().canRead()) {
            open(dir.getParentFile(), false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String formatSize(long bytes) {
        // Keeps one decimal by integer division: 1,572,864 bytes gives 15, shown as 1.5 MB.
        if (bytes >= 1024 * 1024) {
            return (10 * bytes / 1024 / 1024) / 10.0 + " "
                + getString(R.string.unit_mb);
        }
        // Below a megabyte sizes are whole kilobytes, with files under 1 KB shown as 1 KB.
        return Math.max(1, bytes / 1024) + " "
            + getString(R.string.unit_kb);
    }

    private class FileAdapter extends BaseAdapter {
        private final LayoutInflater inflater = getLayoutInflater();

        public int getCount() { return entries.size(); }
        public Object getItem(int position) { return entries.get(position); }
        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; new rows are scaled by Ui.scaleTree once at inflation.
            View v = convertView != null ? convertView
                : Ui.scaleTree(inflater.inflate(R.layout.file_row, null));
            ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
            TextView name = (TextView) v.findViewById(R.id.fileName);
            TextView info = (TextView) v.findViewById(R.id.fileInfo);
            Entry e = entries.get(position);
            if (e.up) {
                icon.setImageResource(R.drawable.ic_files_w);
                name.setText("..");
                info.setText("");
            } else if (e.dir) {
                icon.setImageResource(R.drawable.ic_files_w);
                name.setText(e.file.getName());
                info.setText("");
            } else {
                icon.setImageResource(R.drawable.ic_attach_w);
                name.setText(e.file.getName());
                info.setText(formatSize(e.size));
            }
            return v;
        }
    }

    /**
     * One list row; up marks the parent row and leaves file unset, and size is zero for folders.
     */
    private static class Entry {
        File file;
        boolean dir;
        boolean up;
        long size;
    }
}
