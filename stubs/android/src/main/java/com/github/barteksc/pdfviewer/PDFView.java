/*
 * Stand-in for com.github.barteksc:android-pdf-viewer's PDFView (no registry serves it), with
 * only the members the app calls. It opens a PDF asset with the platform's PdfRenderer, over a
 * copy of the asset in the cache dir, and shows one page at a time, fitted to the view's width;
 * a fling along the scroll axis turns the page. Where the platform has no working renderer (a
 * JVM host), it hands on to Apache PDFBox, which loads the same copy, counts its pages and renders
 * the shown one. It reads no metadata and no outline: both come back empty.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

public class PDFView extends View {

    private static final String TAG = PDFView.class.getSimpleName();

    private final GestureDetector gestureDetector;

    private PdfRenderer renderer;
    private PDDocument document;
    private int pageCount;
    private int currentPage;
    private Bitmap pageBitmap;

    private boolean swipeEnabled = true;
    private boolean swipeHorizontal;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!swipeEnabled || pageCount == 0) {
                    return false;
                }
                // A fling towards the start of the axis shows the next page.
                float velocity = swipeHorizontal ? velocityX : velocityY;
                jumpTo(velocity < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /**
     * The stand-in reads no metadata: every field is null.
     */
    public PdfDocument.Meta getDocumentMeta() {
        return new PdfDocument.Meta();
    }

    /**
     * The stand-in reads no outline: the list is empty.
     */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return Collections.emptyList();
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * Annotations are drawn or not as the platform renderer does; the flag is not used.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * The stand-in places no scroll handle.
         */
        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        /**
         * Opens the document, then calls back the load listener and the page change listener for
         * the default page. A document that cannot be opened is logged and leaves the view empty.
         */
        public void load() {
            PDFView.this.swipeEnabled = enableSwipe;
            PDFView.this.swipeHorizontal = swipeHorizontal;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            try {
                open(copyAsset(assetName));
            } catch (IOException e) {
                Log.e(TAG, "Cannot open " + assetName, e);
                return;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            currentPage = -1;
            jumpTo(defaultPage);
        }
    }

    /**
     * PdfRenderer needs a seekable file, which a compressed asset is not.
     */
    private File copyAsset(String assetName) throws IOException {
        File copy = new File(getContext().getCacheDir(), assetName);
        try (InputStream in = getContext().getAssets().open(assetName)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    private void open(File file) throws IOException {
        close();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            // The renderer owns the descriptor: it closes it when it fails or is closed.
            renderer = new PdfRenderer(descriptor);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "No platform renderer, PDFBox opens " + file.getName(), e);
            document = Loader.loadPDF(file);
            pageCount = document.getNumberOfPages();
            return;
        }
        pageCount = renderer.getPageCount();
    }

    /**
     * Shows the given page, kept within the document, and reports it if it changed.
     */
    private void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pageCount - 1));
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        pageBitmap = null;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0 || getWidth() == 0) {
            return;
        }
        if (pageBitmap == null) {
            pageBitmap = renderPage(currentPage, getWidth());
        }
        canvas.drawBitmap(pageBitmap, 0, 0, null);
    }

    private Bitmap renderPage(int index, int width) {
        if (renderer == null) {
            return renderWithPdfBox(index, width);
        }
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages are rendered onto white, as the renderer leaves the background transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }

    /**
     * PDFBox draws the page onto white (an RGB image), scaled to the given width.
     */
    private Bitmap renderWithPdfBox(int index, int width) {
        try {
            float scale = width / document.getPage(index).getCropBox().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(index, scale, ImageType.RGB);
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    private void close() {
        pageBitmap = null;
        pageCount = 0;
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close the document", e);
            }
            document = null;
        }
    }
}
