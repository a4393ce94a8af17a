/*
 * Shows a PDF bundled in the assets in a vertically scrolling viewer with a scroll handle, opening
 * at pageNumber. The viewer calls back into this activity: each page change updates pageNumber and
 * the title, and load completion walks the table of contents and logs every bookmark.
 */
package com.cymelia.docushare.android.activity;

import android.os.Bundle;
import android.util.Log;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;

import java.util.List;

public class TermsOfUseActivity extends BaseActivity implements
        OnPageChangeListener, OnLoadCompleteListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Asset opened by displayFromAsset and passed to it as the file name for the title.
     */
    public static final String SAMPLE_FILE = "TermsOfUse.pdf";
    PDFView pdfView;
    /**
     * Zero-based page from the last page change, used as the start page when loading.
     */
    Integer pageNumber = 0;
    String pdfFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_of_use);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        pdfView = (PDFView)findViewById(R.id.pdfView);
        displayFromAsset(SAMPLE_FILE);
    }

    private void displayFromAsset(String assetFileName) {
        pdfFileName = assetFileName;

        pdfView.fromAsset(SAMPLE_FILE)
                .defaultPage(pageNumber)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
        // The title shows a one-based page, so page 0 of 12 reads "TermsOfUse.pdf 1 / 12".
        setTitle(String.format("%s %s / %s", pdfFileName, page + 1, pageCount));
    }


    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();

        printBookmarksTree(pdfView.getTableOfContents(), "-");

    }

    /**
     * Depth-first walk in which each nesting level adds one "-" to the prefix, so a child of a
     * top-level bookmark logs with "--".
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

}
