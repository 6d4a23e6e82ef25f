/*
 * Builds the About screen by filling a fixed layout with the app icon and three styled text lines,
 * then adding one credits block per project. In the version line the label is bold and the version
 * is colored, in the description the app name is bold, and in the author line the author handle is
 * colored. Each credit has a description whose name is bold, an optional auto-linked URL and a
 * tappable license line. Tapping that line passes the license name and an asset path to
 * LicenseActivity.
 */
package org.lanvizo.droid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        setTitle(R.string.about_title);
        setContentView(R.layout.about);
        setupHeader(false);

        ((ImageView) findViewById(R.id.imgIcon)).setImageDrawable(getPackageManager().getApplicationIcon(AppInfo.applicationInfo(this)));

        String ver = AppInfo.versionName(this);
        String verLine = getString(R.string.about_version, ver);
        SpannableString verSp = new SpannableString(verLine);
        // The empty check matters because lastIndexOf of an empty string returns the line length.
        // For example, for "Version 1.2" with ver "1.2", verPos is 8, so characters 0..8 are
        // bolded and 8..11 are colored. A version at index 0 gets no styling, since the bold span
        // would be empty.
        int verPos = ver.length() > 0 ? verLine.lastIndexOf(ver) : -1;
        if (verPos > 0) {
            verSp.setSpan(new StyleSpan(Typeface.BOLD), 0, verPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            verSp.setSpan(new ForegroundColorSpan(0xFF5C9CFF), verPos, verPos + ver.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) findViewById(R.id.textVersion)).setText(verSp);

        String descText = getString(R.string.about_description);
        SpannableString descSp = new SpannableString(descText);
        // When the name is absent from the translated text, indexOf gives -1 and the description
        // is shown unstyled.
        int namePos = descText.indexOf("SkyMPG");
        if (namePos >= 0) descSp.setSpan(new StyleSpan(Typeface.BOLD), namePos, namePos + "SkyMPG".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.textDescription)).setText(descSp);

        TextView madeBy = (TextView) findViewById(R.id.textMadeBy);
        String madeText = getString(R.string.about_made_by);
        EmojiMap.setText(madeBy, madeText);
        int authorPos = madeText.indexOf("jdoe");
        if (authorPos >= 0) {
            // Wrapping the view's current text keeps whatever EmojiMap.setText put there. The
            // color span reuses the offset found in the raw string, not one searched in the
            // displayed text.
            SpannableStringBuilder madeSp = new SpannableStringBuilder(madeBy.getText());
            madeSp.setSpan(new ForegroundColorSpan(0xFF5C9CFF), authorPos, authorPos + "jdoe".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            madeBy.setText(madeSp);
        }

        LinearLayout credits = (LinearLayout) findViewById(R.id.credits);
        addCredit(credits, R.string.about_credits_lanvizo, "https://github.com/shinovon/lanvizo-web", "AGPL-3.0", "licenses/agpl-3.0.txt");
        addCredit(credits, R.string.about_credits_madeline, "https://github.com/danog/MadelineProto", "AGPL-3.0", "licenses/agpl-3.0.txt");
        addCredit(credits, R.string.about_app_license, null, "GPL-3.0", "licenses/gpl-3.0.txt");
    }

    /**
     * Adds up to three TextViews to parent in order: the description, the link (only when url is
     * non-null) and the license line. pad is 6dp in pixels, so at density 2 it is 12px and the
     * license line gets 24px below it to separate credits.
     */
    private void addCredit(LinearLayout parent, int descRes, String url, final String licenseName, final String asset) {
        float dp = getResources().getDisplayMetrics().density;
        int pad = (int) (6 * dp);
        TextView desc = new TextView(this);
        desc.setText(creditText(getString(descRes)));
        desc.setTextColor(0xFFFFFFFF);
        desc.setTextSize(14);
        desc.setPadding(0, pad, 0, 0);
        parent.addView(desc);
        if (url != null) {
            TextView link = new TextView(this);
            link.setText(url);
            // The web-URL mask makes the plain URL text tappable and opens it with the system
            // handler.
            link.setAutoLinkMask(Linkify.WEB_URLS);
            link.setTextSize(12);
            link.setTextColor(0xFF5C9CFF);
            parent.addView(link);
        }
        TextView license = new TextView(this);
        license.setText(getString(R.string.about_license) + ": " + licenseName + " ›");
        license.setTextSize(12);
        license.setTextColor(0xFF5C9CFF);
        license.setPadding(0, pad, 0, pad * 2);
        // licenseName and asset are final so the anonymous listener can capture them. Each credit
        // line carries its own pair.
        license.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLicense(licenseName, asset);
            }
        });
        parent.addView(license);
    }

    private CharSequence creditText(String s) {
        // bold the leading project name up to ':' (or app name fallback)
        int end = s.indexOf(':');
        int begin = 0;
        if (end < 0) {
            begin = s.indexOf("SkyMPG");
            end = begin < 0 ? -1 : begin + "SkyMPG".length();
        }
        // A colon at index 0 gives end == begin, and a text with neither a colon nor the name
        // gives begin -1. Both cases return the plain string. For example, "Lib: a client" bolds
        // only "Lib", indices 0..3.
        if (begin < 0 || end <= begin) return s;
        SpannableString sp = new SpannableString(s);
        sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * The title and asset path travel as extras under keys defined by LicenseActivity, which does
     * the loading.
     */
    private void showLicense(String title, String asset) {
        Intent i = new Intent(this, LicenseActivity.class);
        i.putExtra(LicenseActivity.EXTRA_TITLE, title);
        i.putExtra(LicenseActivity.EXTRA_ASSET, asset);
        startActivity(i);
    }
}
