/*
 * Carries what an upload of a new version of an existing document needs: source uri, account name,
 * new document name, an optional version comment and the target Document. The private Parcel
 * constructor reads the fields in exactly the order that writeToParcel writes them.
 */
package com.cymelia.docushare.android.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.chemistry.opencmis.client.api.Document;

public class PreUploadNewVersionData implements Parcelable {
    
    /**
     * The public constructor does not set this; it stays null until assigned.
     */
    public Document document;
    
    public final String uri;
    
    public String versionComment;
    
    public final String accountName;
    
    public final String newVersionDocumentName;
    
    
    public PreUploadNewVersionData(String uri, String accountName, String newVersionDocumentName) {
        super();
        this.uri = uri;
        this.accountName = accountName;
        this.newVersionDocumentName = newVersionDocumentName;
    }
    
    
    /**
     * The read order must mirror writeToParcel: document, uri, versionComment, accountName,
     * newVersionDocumentName.
     */
    private PreUploadNewVersionData(Parcel source) {
        this.document = (Document) source.readSerializable();
        this.uri = source.readString();
        this.versionComment = source.readString();
        this.accountName = source.readString();
        this.newVersionDocumentName = source.readString();
    }
    
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Document must be Serializable at runtime. Unlike PreUploadDocumentData, no marker
        // byte is written, and a null document goes through writeSerializable as null.
        dest.writeSerializable((Serializable) document);
        dest.writeString(uri);
        dest.writeString(versionComment);
        dest.writeString(accountName);
        dest.writeString(newVersionDocumentName);
    }
    
    
    @Override
    public String toString() {
        return "PreUploadNewVersionData [uri=" + uri + ", accountName=" + accountName + ", newVersionDocumentName="
                + newVersionDocumentName + ", document=" + document + ", versionComment=" + versionComment + "]";
    }
    
    public static final Parcelable.Creator<PreUploadNewVersionData> CREATOR = new Parcelable.Creator<PreUploadNewVersionData>() {
        
        @Override
        public PreUploadNewVersionData[] newArray(int size) {
            return new PreUploadNewVersionData[size];
        }
        
        
        @Override
        public PreUploadNewVersionData createFromParcel(Parcel source) {
            return new PreUploadNewVersionData(source);
        }
    };
}
