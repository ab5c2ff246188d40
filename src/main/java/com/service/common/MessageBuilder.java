/*
 * Builds a plain-text message line by line in call order; only appendText adds text without a
 * newline, and toString trims the whitespace left after the last line.
 */
package com.service.common;

import android.content.Context;

import utils.StringUtils;

/** Plain-text message, one item per line. */
public class MessageBuilder {
    private final Context context;
    private final StringBuilder text = new StringBuilder();

    public MessageBuilder(Context context) {
        this.context = context;
    }

    /** Greeting, followed by a blank line. */
    public void appendHeader(String header) {
        appendLine(header);
        appendBlankLine();
    }

    public void appendTitle(String title) {
        appendLine(title);
    }

    /** "label: value" */
    public void appendPair(String label, String value) {
        appendLine(StringUtils.formatLabeled(context, label, value));
    }

    public void appendLine(String line) {
        // A null line adds nothing, but an empty string still adds a blank line.
        if (line != null)
            text.append(line).append('\n');
    }

    public void appendBlankLine() {
        text.append('\n');
    }

    /** Free text as is (e.g. the closing); null adds nothing. */
    public void appendText(String s) {
        if (s != null)
            text.append(s);
    }

    /** The message without trailing blank lines. */
    @Override
    public String toString() {
        // \s+$ removes all trailing whitespace, spaces included, so the message never ends in a
        // newline.
        return text.toString().replaceFirst("\\s+$", "");
    }
}
