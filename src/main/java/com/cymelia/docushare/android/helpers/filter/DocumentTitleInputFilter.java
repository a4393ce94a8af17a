/*
 * Rejects any title edit that would leave a semicolon or backslash.
 */
package com.cymelia.docushare.android.helpers.filter;

public class DocumentTitleInputFilter extends ForbiddenCharsInputFilter {

    private static final char[] FORBIDDEN_CHARS = {';', '\\'};

    public DocumentTitleInputFilter() {
        super(FORBIDDEN_CHARS);
    }
}
