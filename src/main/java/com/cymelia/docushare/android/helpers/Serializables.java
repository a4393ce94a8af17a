/*
 * Converts Serializable object graphs to and from byte arrays with Java object streams, and chains
 * the two in deepCopyOf to produce an independent copy. Every failure except concurrent
 * modification surfaces as an unchecked RuntimeException wrapping the cause.
 */
package com.cymelia.docushare.android.helpers;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;

public class Serializables
{
    private static final String TAG = Serializables.class.getSimpleName();

    public static byte[] serialize(Serializable s)
    {
        // Retry in a loop to guard against ConcurrentModificationExceptions raised during serialization.
        while (true)
        {
            ObjectOutputStream os = null;
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                os = new ObjectOutputStream(out);
                os.writeObject(s);
                return out.toByteArray();
            }
            catch (ConcurrentModificationException e)
            {
                // A concurrent modification means the graph changed while it was being written;
                // the partial buffer is dropped, and after a 100 ms pause the loop starts a new
                // stream, with no limit on attempts.
                Log.e(TAG, e.getMessage(), e);
                SystemClock.sleep(100);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                IOHelper.safelyClose(os);
            }
        }
    }

    public static Serializable deserialize(byte[] b)
    {
        ObjectInputStream is = null;
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(b);
            is = new ObjectInputStream(in);
            return (Serializable) is.readObject();
        }
        catch (Exception e)
        {
            // Any failure is rethrown wrapped, including an unknown class or a result that is not
            // Serializable.
            throw new RuntimeException(e);
        }
        finally
        {
            IOHelper.safelyClose(is);
        }
    }

    public static Serializable deepCopyOf(Serializable s)
    {
        return deserialize(serialize(s));
    }
}
