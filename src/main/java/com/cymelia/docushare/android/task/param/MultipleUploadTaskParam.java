/*
 * Holds a list of content uris plus the target account, folder and location strings, and flattens
 * them to a Parcel and back. writeToParcel and the private Parcel constructor must agree on order:
 * the uri list first, then accountId, folderId and location. Android rebuilds the object through
 * CREATOR.
 */
package com.cymelia.docushare.android.task.param;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Documents to queue for upload, and where they go. Parcelable, so it can be kept in a state
 * Bundle; with only the uris given, the other values are null.
 */
public class MultipleUploadTaskParam implements Parcelable {
    
    private final ArrayList<Uri> uris;
    
    public final String accountId;
    
    public final String folderId;
    
    public final String location;
    
    
    public MultipleUploadTaskParam(ArrayList<Uri> uris) {
        this(uris, null, null, null);
    }
    
    
    public MultipleUploadTaskParam(ArrayList<Uri> uris, String accountId, String folderId, String location) {
        this.uris = uris;
        this.accountId = accountId;
        this.folderId = folderId;
        this.location = location;
    }
    
    
    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private MultipleUploadTaskParam(Parcel source) {
        this(source.createTypedArrayList(Uri.CREATOR), source.readString(), source.readString(), source.readString());
    }
    
    
    /**
     * Returns the held list itself, not a copy, so a caller's changes alter this object and what a
     * later writeToParcel writes.
     */
    public ArrayList<Uri> getUris() {
        return uris;
    }
    
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(uris);
        dest.writeString(accountId);
        dest.writeString(folderId);
        dest.writeString(location);
    }
    
    /**
     * Android finds the unmarshalling factory by this exact public static field name, so renaming
     * it breaks restoring from a Bundle.
     */
    public static final Parcelable.Creator<MultipleUploadTaskParam> CREATOR = new Parcelable.Creator<MultipleUploadTaskParam>() {
        
        @Override
        public MultipleUploadTaskParam[] newArray(int size) {
            return new MultipleUploadTaskParam[size];
        }
        
        
        @Override
        public MultipleUploadTaskParam createFromParcel(Parcel source) {
            return new MultipleUploadTaskParam(source);
        }
    };
}
