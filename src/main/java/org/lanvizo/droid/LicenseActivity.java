/*
 * Displays a text asset named by the launching intent as a list of paragraphs that can't be
 * tapped. onCreate reads the title and asset name from the intent extras, then a worker thread
 * runs readParagraphs, which groups lines and uses flush to close each paragraph. The result is
 * handed back to the UI thread and bound through ParagraphAdapter. The destroyed flag, set in
 * onDestroy, stops that callback from touching views after the activity is gone.
 */
package org.lanvizo.droid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** Shows a licence text bundled as an asset, split into paragraphs. */
public class LicenseActivity extends BaseActivity {

    /**
     * Intent extra keys. A missing title falls back to the about_license string, and a missing
     * asset ends with the error text.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ASSET = "asset";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        final String asset = getIntent().getStringExtra(EXTRA_ASSET);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE) != null
                ? getIntent().getStringExtra(EXTRA_TITLE)
                : getString(R.string.about_license));
        setContentView(R.layout.license);
        setupHeader(false);
        final TextView info = (TextView) findViewById(R.id.textInfo);
        final ListView list = (ListView) findViewById(R.id.listLicense);

        // read on a background thread, then fill the list on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null asset skips reading, so both that case and a read failure arrive here as
                // null items.
                final ArrayList<String> items = asset == null ? null : readParagraphs(asset);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The read may finish after the activity has been destroyed, and then its
                        // views are left untouched.
                        if (destroyed) return;
                        // Null (no asset or an IOException) and an empty list (a file of only
                        // blank lines) both show err_unknown in the info view and leave the list
                        // hidden.
                        if (items == null || items.size() == 0) {
                            info.setText(R.string.err_unknown);
                            return;
                        }
                        info.setVisibility(View.GONE);
                        list.setAdapter(new ParagraphAdapter(items));
                        list.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    private volatile boolean destroyed;

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** Reads the asset and groups it into paragraphs. Lines inside a
     *  paragraph are joined, so the text wraps to the screen width. */
    private ArrayList<String> readParagraphs(String asset) {
        ArrayList<String> out = new ArrayList<String>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(getAssets().open(asset), "UTF-8"), 8192);
            StringBuilder cur = new StringBuilder();
            String line;
            boolean firstLine = true;
            boolean keepBreaks = false;
            while ((line = r.readLine()) != null) {
                // A whitespace-only line closes the current paragraph and resets both flags, so
                // keeping line breaks never carries into the next paragraph.
                if (line.trim().length() == 0) {
                    flush(out, cur);
                    firstLine = true;
                    keepBreaks = false;
                    continue;
                }
                // Indentation is tested on the untrimmed line, and a blank line never reaches
                // here, so charAt(0) exists. An indented first line sets nothing. Example: "A\n
                // b\nc" gives "A\nb\nc", while "A\nb\nc" gives "A b c".
                boolean indented = line.charAt(0) == ' ' || line.charAt(0) == '\t';
                if (!firstLine) {
                    // once an indented line follows inside a paragraph, the rest
                    // of that paragraph keeps its line breaks
                    if (indented) keepBreaks = true;
                    cur.append(keepBreaks ? '\n' : ' ');
                }
                cur.append(line.trim());
                firstLine = false;
            }
            // Closes the last paragraph when the file does not end with a blank line.
            flush(out, cur);
        } catch (IOException e) {
            // Any read error discards what was gathered, and the caller then shows the error text.
            return null;
        } finally {
            if (r != null) try { r.close(); } catch (IOException ignored) {}
        }
        return out;
    }

    private static void flush(ArrayList<String> out, StringBuilder cur) {
        // Skipping an empty builder means runs of blank lines add no empty paragraphs, and
        // clearing it readies the builder for the next paragraph.
        if (cur.length() > 0) {
            out.add(cur.toString());
            cur.setLength(0);
        }
    }

    private class ParagraphAdapter extends ArrayAdapter<String> {
        ParagraphAdapter(ArrayList<String> items) {
            // Resource id 0 is never inflated by the base class, because getView builds every row
            // itself.
            super(LicenseActivity.this, 0, items);
        }

        /**
         * Rows are not enabled, so they can't be tapped or selected.
         */
        @Override
        public boolean isEnabled(int position) { return false; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) convertView;
            // A recycled row is reused as it is, and only a freshly inflated row goes through
            // Ui.scaleTree.
            if (v == null) {
                LayoutInflater inf = getLayoutInflater();
                v = (TextView) Ui.scaleTree(inf.inflate(R.layout.license_row, null));
            }
            v.setText(getItem(position));
            return v;
        }
    }
}
