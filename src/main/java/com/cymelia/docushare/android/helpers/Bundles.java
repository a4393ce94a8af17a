/*
 * serialize writes a bundle into a pooled Parcel and returns the raw bytes. deserialize loads
 * those bytes into a new parcel, rewinds it and reads the bundle back. Both recycle their parcel
 * in finally, even when the write or read throws.
 */
package com.cymelia.docushare.android.helpers;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Turns bundles into bytes and back, to carry them inside other bundles or task parameters.
 */
public class Bundles
{
    public static byte[] serialize(Bundle bundle)
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeBundle(bundle);
            return parcel.marshall();
        }
        finally
        {
            parcel.recycle();
        }
    }

    public static Bundle deserialize(byte[] bytes)
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so the read would find
            // nothing without this rewind.
            parcel.setDataPosition(0);
            // The app's class loader lets custom Parcelable values inside the bundle be rebuilt.
            return parcel.readBundle(Bundles.class.getClassLoader());
        }
        finally
        {
            parcel.recycle();
        }
    }
}
