package com.cymelia.docushare.android.task.param;

import android.content.Context;
import android.net.Uri;

/**
 * The content to import, its MIME type, and the timestamp that names the imported files.
 */
public class ImportDocumentParam {
    
    public final Uri uri;
    
    public final String mimetype;
    
    public final long timestamp;
    
    public final Context context;
    
    
    public ImportDocumentParam(Uri uri, String mimetype, long timestamp, Context context) {
        this.uri = uri;
        this.mimetype = mimetype;
        this.timestamp = timestamp;
        this.context = context;
    }
}
