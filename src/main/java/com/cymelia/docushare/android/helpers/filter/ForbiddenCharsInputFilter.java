/*
 * Rejects, as a whole, any edit whose resulting text would contain one of the given characters; it
 * never strips them out and lets the rest through.
 */
package com.cymelia.docushare.android.helpers.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

/**
 * Don't allow the specified set of characters.
 */
public class ForbiddenCharsInputFilter implements InputFilter {

    private final char[] forbiddenChars;

    public ForbiddenCharsInputFilter(char[] chars) {
        this.forbiddenChars = Preconditions.checkNotNull(chars);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        sb.append(dest.subSequence(0, dstart));
        sb.append(source.subSequence(start, end));
        sb.append(dest.subSequence(dend, dest.length()));
        String input = sb.toString();
        String newInput = input;

        // Each forbidden character present is removed by splitting on it and joining the pieces,
        // so any removal makes newInput differ from input.
        for (char c : forbiddenChars) {
            if (input.indexOf(c) != -1) {
                newInput = TextUtils.join("",
                        Splitter.on(c)
                                .omitEmptyStrings()
                                .split(newInput));
            }
        }

        if (!newInput.equals(input)) {
            // Returning empty drops the whole insertion, so pasting "a;b" into a title adds
            // nothing; null keeps the edit as typed.
            return "";
        } else {
            return null;
        }
    }
}
