/*
 * Prepares data for a document upload: it fills in type definitions for the chosen object type
 * when missing, derives a default title, and for photos decodes a scaled, correctly rotated
 * preview bitmap. The same PreUploadDocumentData object that comes in is filled and returned, and
 * any failure outside the preview step is converted to the app's session error type.
 */
package com.cymelia.docushare.android.task;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.function.time.MediaTitleDateFormatFunction;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.ImageHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.DocumentMediaType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;

public class GetObjectTypeTask extends BaseSessionTask<PreUploadDocumentData, Void, PreUploadDocumentData> {
    private static final String TAG = GetObjectTypeTask.class.getSimpleName();

    public GetObjectTypeTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected PreUploadDocumentData produceData(PreUploadDocumentData... taskParams) throws Exception {
        PreUploadDocumentData data;
        try {
            // Only the first parameter is used; it is changed in place and returned.
            data = taskParams[0];

            // Type lookups run only once per data object; when an ObjectType is already set, they
            // are skipped.
            if (data.getObjectType() == null) {
                ObjectType objectType = session.getTypeDefinition(data.objectTypeId);
                // Depth -1 fetches all descendant levels of the base type, and true includes
                // property definitions.
                List<Tree<ObjectType>> typeDefinitions = session.getTypeDescendants(data.baseTypeId, -1, true);
                data.setResult(typeDefinitions, objectType);
            }

            // get default title regarding mediaType, if documentTitle hasn't been already provided
            if (data.documentTitle == null) {
                // Media uploads (audio, video, photo) get a generated title from a string resource
                // filled with the current time; other uploads take the source's display name.
                if (DocumentMediaType.isMediaType(data.mediaType)) {
                    final int id = getDefaultMediaDocumentTitleResId(data);
                    final String timestamp = new MediaTitleDateFormatFunction().apply(new Date());
                    data.documentTitle = getContext().getString(id, timestamp);
                    // let's also remember media srcMediaFileExtension if available;
                    // we will need it to avoid appending duplicate extension
                    String srcFileName = IOHelper.getDocumentDisplayName(getContext(), data.uri);
                    // The source extension is remembered so a later title with its own extension
                    // is not given it twice; an unknown display name gives an empty extension.
                    if (srcFileName != null) {
                        data.srcMediaFileExtension = Files.getFileExtension(srcFileName);
                    } else {
                        data.srcMediaFileExtension = "";
                    }
                } else {
                    // May be null when the display name cannot be found.
                    data.documentTitle = IOHelper.getDocumentDisplayName(getContext(), data.uri);
                }
            }

            // A failed preview load is ignored so the upload data is still returned without a
            // preview.
            if (data.mediaType == DocumentMediaType.PHOTO) {
                try {
                    loadPreview(data);
                } catch (IOException ignore) {
                    // pass
                }
            }
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }
        return data;
    }

    /**
     * Only AUDIO, VIDEO and PHOTO map to a title resource; any other media type throws, which
     * produceData converts.
     */
    private int getDefaultMediaDocumentTitleResId(PreUploadDocumentData data) {
        switch (data.mediaType) {
            case AUDIO:
                return R.string.default_audio_document_name;
            case VIDEO:
                return R.string.default_video_document_name;
            case PHOTO:
                return R.string.default_photo_document_name;
            default:
                throw new RuntimeException("unexpected data.mediaType " + data.mediaType);
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds to choose a sample size, the
     * second decodes the bitmap, which is then rotated by its EXIF orientation and stored as the
     * preview. data.uri is used as a file path here.
     */
    private void loadPreview(PreUploadDocumentData data) throws FileNotFoundException {

        File file = new File(data.uri);
        // The file is reached through the app's FileProvider authority, so the later stream and
        // EXIF reads all go through the same content URI.
        Uri uri = FileProvider.getUriForFile(
                getContext(),
                "com.cymelia.docushare.android2.fileprovider",
                file);
        FileDescriptor fd;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
            fd = pfd.getFileDescriptor();
            InputStream is = new FileInputStream(fd);
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            is = new BufferedInputStream(is);
            try {
                // Use BitmapFactory to find the original image bounds
                int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.upload_preview_max_width);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are
                // filled.
                BitmapFactory.decodeStream(is, null, opts);
                // This stream has been consumed by the bounds pass, so the pixel pass below opens
                // a new one from the resolver.
                IOHelper.safelyClose(is);

                // Figure out if we should sample the image
                if (opts.outWidth > maxWidth) {
                    Log.v(TAG, "Sampling preview: " + opts.outWidth + " > " + maxWidth);
                    // Integer division of the width, e.g. 4000 px against a 1000 px limit gives 4,
                    // and 2500 px gives 2; images no wider than the limit keep the default of no
                    // sampling.
                    opts.inSampleSize = opts.outWidth / maxWidth;
                } else Log.v(TAG, "Not sampling preview: " + opts.outWidth + " <= " + maxWidth);

                // Now load the preview bitmap
                opts.inJustDecodeBounds = false;
                is = resolver.openInputStream(uri);
                // Can return null when the data cannot be decoded, in which case no preview is
                // set.
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);

                IOHelper.safelyClose(is);

                // Load and scale image, orienting correctly
                if (bitmap != null) {
                    // Check EXIF for proper rotation
                    Log.v(TAG, "Decoded preview bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    // Rotation is taken from the image's EXIF data so the preview appears upright.
                    int orientation = ImageHelper.getExifOrientation(context, uri);
                    Bitmap result = ImageHelper.fixOrientation(bitmap, orientation);
                    data.setPreview(result);
                }
            } finally {
                // Closes whichever stream is current, including when decoding throws.
                IOHelper.safelyClose(is);
            }
        } catch (FileNotFoundException e) {
            // A missing file only logs and leaves no preview, rather than failing the task.
            Log.v(TAG, "Error in finding file through FileProvider");
        } finally {
            // The descriptor is closed on every path.
            IOHelper.safelyClose(pfd);
        }
    }
}
