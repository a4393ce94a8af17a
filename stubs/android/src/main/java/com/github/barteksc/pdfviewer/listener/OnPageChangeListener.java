/*
 * Stand-in for com.github.barteksc:android-pdf-viewer (no registry serves it): the page change
 * callback of the PDFView stand-in, with only the member the app implements.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    /**
     * Called when the shown page changes, and once for the first page after loading.
     *
     * @param page      the zero-based page now shown
     * @param pageCount the number of pages of the document
     */
    void onPageChanged(int page, int pageCount);
}
