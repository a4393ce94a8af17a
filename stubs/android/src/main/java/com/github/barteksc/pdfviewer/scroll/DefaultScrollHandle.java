/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (no registry serves it). The PDFView
 * stand-in shows one page at a time and places no scroll handle, so this is a plain view that is
 * only handed over.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.View;

public class DefaultScrollHandle extends View {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
