/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (no registry serves it): the load callback
 * of the PDFView stand-in, with only the member the app implements.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    /**
     * Called once the document is open.
     *
     * @param nbPages the number of pages of the document
     */
    void loadComplete(int nbPages);
}
