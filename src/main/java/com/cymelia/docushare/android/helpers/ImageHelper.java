package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * EXIF handling for photos.
 */
public class ImageHelper
{
    private static final String TAG = ImageHelper.class.getSimpleName();

    /**
     * The EXIF tags kept when a photo is rewritten.
     */
    public static final String[] EXIF_TAGS = {
            ExifInterface.TAG_APERTURE,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_ISO,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE
    };

    /**
     * The EXIF data of the image file at the given file uri or path; null when it can't be read.
     */
    public static ExifInterface readExifData(Uri uri)
    {
        try
        {
            return new ExifInterface(uri.getPath());
        }
        catch (IOException e)
        {
            Log.w(TAG, "readExifData: " + uri + ": " + e);
            return null;
        }
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the image's EXIF orientation asks
     * for; 0 when there is none or it can't be read.
     */
    public static int getExifOrientation(Context context, Uri uri)
    {
        // ExifInterface reads streams from API 24 on only.
        if (!AndroidVersions.isAtLeast(24))
        {
            return 0;
        }
        InputStream is = null;
        try
        {
            is = context.getContentResolver().openInputStream(uri);
            return toDegrees(new ExifInterface(is));
        }
        catch (IOException e)
        {
            Log.w(TAG, "getExifOrientation: " + uri + ": " + e);
            return 0;
        }
        finally
        {
            IOHelper.safelyClose(is);
        }
    }

    /**
     * The bitmap rotated clockwise by the given degrees; the bitmap itself when there is nothing
     * to rotate.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, int orientation)
    {
        if (orientation == 0)
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int toDegrees(ExifInterface exif)
    {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
