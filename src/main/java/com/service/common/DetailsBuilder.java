/*
 * Collects a record's title, lines and captioned sections into one text and hands it off by one of
 * three routes chosen by the export mode. Lines and sections are appended in call order, and the
 * title is placed in front only when toString builds the text, so setTitle may be called at any
 * time before send.
 */
package com.service.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.service.reports.R;

import java.nio.charset.StandardCharsets;

import files.FileUtils;

/** Plain text of a record (title, lines, captioned sections) to share, send by e-mail or save. */
public class DetailsBuilder {

    private final Context context;
    private final StringBuilder text = new StringBuilder();
    private String title = "";

    public DetailsBuilder(Context context) {
        this.context = context;
    }

    public void setTitle(int res) {
        title = context.getString(res);
    }

    public void addLine(String line) {
        // Null and empty lines are dropped, so callers can pass optional fields directly.
        if (!TextUtils.isEmpty(line)) {
            text.append(line).append('\n');
        }
    }

    /** The caption and the non-empty values; nothing when all are empty. */
    public void addSection(int captionRes, String... values) {
        StringBuilder section = new StringBuilder();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                section.append(value).append('\n');
            }
        }
        if (section.length() > 0) {
            // Each section starts with a blank line, then "Caption:", then its values one per
            // line.
            text.append('\n').append(context.getString(captionRes)).append(":\n").append(section);
        }
    }

    public void addNotes(String notes) {
        addSection(R.string.label_notes, notes);
    }

    @Override
    public String toString() {
        return title + "\n\n" + text;
    }

    /** Share: ACTION_SEND text; Send: to e-mail apps; Export: fileName.txt in the export folder, then opened. */
    public void send(FileUtils.ExportSettings mode, String fileName) {
        String body = toString();
        if (mode == FileUtils.ExportSettings.Export) {
            // Written as UTF-8; when saveFile returns no Uri or the context is not an Activity,
            // nothing is opened.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            Uri uri = FileUtils.getStoredFolder(context).saveFile(context, fileName + ".txt", out -> out.write(bytes));
            if (uri != null && context instanceof android.app.Activity) {
                FileUtils.share(mode, uri, (android.app.Activity) context, title, fileName, title, 0, null, null);
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, body);
        if (mode == FileUtils.ExportSettings.Send) {
            // The selector limits the chooser to apps that handle mailto links, while the SEND
            // intent still carries the subject and text.
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        FileUtils.start(context, Intent.createChooser(intent, title));
    }
}
