/*
 * Carries the state of a document about to be uploaded: source uri, media type, CMIS type ids,
 * title, target folder, property values, preview bitmap and resize choices. setResult fills a map
 * from type display name to ObjectType, either by flattening a type tree or by copying a flat
 * list. switchObjectType then looks types up in that map. writeToParcel and createFromParcel must
 * handle the fields in the same order. Nullable serializables and the bitmap are each preceded by
 * a one-byte PRESENT or ABSENT marker.
 */
package com.cymelia.docushare.android.task.data;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cymelia.docushare.android.task.model.DocumentMediaType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Tree;


public class PreUploadDocumentData implements Parcelable {
    /**
     * Default for resizeSpinnerPosition until a caller sets a position.
     */
    public static final int NO_RESIZE_SPINNER_POSITION = -1;
    
    public final String uri;
    
    public final DocumentMediaType mediaType;
    
    public final String baseTypeId;
    
    /**
     * Starts equal to baseTypeId under the three-argument constructor and is updated by
     * setObjectType.
     */
    public String objectTypeId;
    
    public String location;
    
    /**
     * switchObjectType changes only this field, leaving objectTypeId as it was.
     */
    private ObjectType objectType;
    
    public String documentTitle;
    
    public String srcMediaFileExtension;
    
    public Bundle propertyValues;
    
    public String folderId;
    
    /**
     * Keyed by display name, ignoring case. It is null until setResult runs or a parcel restores
     * it, and while null, switchObjectType returns null.
     */
    private SortedMap<String, ObjectType> subTypes;
    
    public Bitmap preview;
    
    /**
     * Defaults to -1 and travels through the parcel as a plain int, so any value survives
     * unchanged.
     */
    public int resizeImagePercents = -1;
    
    public int resizeSpinnerPosition = NO_RESIZE_SPINNER_POSITION;
    
    
    public PreUploadDocumentData(String uri, DocumentMediaType mediaType, String baseTypeId, String objectTypeId) {
        super();
        this.uri = uri;
        this.mediaType = mediaType;
        this.baseTypeId = baseTypeId;
        this.objectTypeId = objectTypeId;
    }
    
    
    /**
     * Uses baseTypeId as the initial objectTypeId as well.
     */
    public PreUploadDocumentData(String uri, DocumentMediaType mimeType, String baseTypeId) {
        this(uri, mimeType, baseTypeId, baseTypeId);
    }
    
    
    public void setResult(List<Tree<ObjectType>> descendants, ObjectType root) {
        objectType = root;
        // CASE_INSENSITIVE_ORDER lets names that differ only in case share one key. For example,
        // 'Report' followed by 'report' keeps the key 'Report' but holds the type visited last.
        final SortedMap<String, ObjectType> result = new TreeMap<String, ObjectType>(String.CASE_INSENSITIVE_ORDER);
        processTree(descendants, result);
        // Wrapped as unmodifiable, so callers of getSubTypes cannot change the map.
        this.subTypes = Collections.unmodifiableSortedMap(result);
        
    }
    
    
    /**
     * Only the items of the given iterable are added; nothing below them is visited, unlike the
     * tree overload.
     */
    public void setResult(ItemIterable<ObjectType> topObjectTypesList, ObjectType root) {
        objectType = root;
        final TreeMap<String, ObjectType> typeDefinitions = new TreeMap<String, ObjectType>(String.CASE_INSENSITIVE_ORDER);
        processList(topObjectTypesList, typeDefinitions);
        this.subTypes = Collections.unmodifiableSortedMap(typeDefinitions);
        
    }
    
    
    /**
     * Returns null both before setResult and when no type has that display name. In the second
     * case objectType is also reset to null.
     */
    public ObjectType switchObjectType(String displayName) {
        if (subTypes == null) {
            return null;
        }
        
        final ObjectType newObjectType = subTypes.get(displayName);
        objectType = newObjectType;
        return newObjectType;
    }
    
    
    /**
     * Keeps objectType and objectTypeId consistent; a null type throws NullPointerException at
     * getId.
     */
    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
        this.objectTypeId = objectType.getId();
    }
    
    
    public SortedMap<String, ObjectType> getSubTypes() {
        return subTypes;
    }
    
    
    public ObjectType getObjectType() {
        return objectType;
    }
    
    
    /**
     * Depth-first traversal that adds each node before its children. When display names collide, a
     * descendant therefore overrides its ancestor.
     */
    private void processTree(List<Tree<ObjectType>> tree, Map<String, ObjectType> map) {
        for (Tree<ObjectType> item : tree) {
            ObjectType objectType = item.getItem();
            map.put(objectType.getDisplayName(), objectType);
            processTree(item.getChildren(), map);
        }
    }
    
    
    private void processList(ItemIterable<ObjectType> list, TreeMap<String, ObjectType> typeDefinitions) {
        for (ObjectType objectType : list) {
            typeDefinitions.put(objectType.getDisplayName(), objectType);
        }
    }
    
    
    @Override
    public String toString() {
        return "PreUploadDocumentData [uri=" + uri + ", baseTypeId=" + baseTypeId + ", objectTypeId=" + objectTypeId
                + ", location=" + location + ", objectType=" + objectType + ", documentTitle=" + documentTitle
                + ", scrMediaFileExtension=" + srcMediaFileExtension + ", propertyValues=" + propertyValues
                + ", folderId=" + folderId + ", subTypes=" + subTypes + "]";
    }
    
    
    public Bitmap getPreview() {
        return preview;
    }
    
    
    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }
    
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes is the parcel format, and createFromParcel reads the same sequence.
        // A new field must go at the same position in both.
        dest.writeString(uri);
        safelyWriteSerializable(dest, mediaType);
        dest.writeString(baseTypeId);
        dest.writeString(objectTypeId);
        dest.writeString(location);
        safelyWriteSerializable(dest, objectType);
        // A null map passes the cast and is written as the ABSENT marker alone. A non-null map
        // must be Serializable at runtime.
        safelyWriteSerializable(dest, (Serializable) subTypes);
        dest.writeString(documentTitle);
        // writeBundle and readBundle handle null themselves, so the bundle has no marker byte.
        dest.writeBundle(propertyValues);
        dest.writeString(folderId);
        safelyWriteBitmap(dest, preview, 0);
        dest.writeInt(resizeImagePercents);
        dest.writeString(srcMediaFileExtension);
        dest.writeInt(resizeSpinnerPosition);
    }
    
    
    public static PreUploadDocumentData createFromParcel(Parcel source) {
        // The three-argument constructor first sets objectTypeId to baseTypeId. The next read then
        // overwrites it with the parceled value.
        PreUploadDocumentData data = new PreUploadDocumentData(
                source.readString(),
                (DocumentMediaType) safelyReadSerializable(source),
                source.readString());
        
        data.objectTypeId = source.readString();
        data.location = source.readString();
        data.objectType = (ObjectType) safelyReadSerializable(source);
        // The restored map is whatever Serializable map was written.
        data.subTypes = (SortedMap<String, ObjectType>) safelyReadSerializable(source);
        data.documentTitle = source.readString();
        data.propertyValues = source.readBundle();
        data.folderId = source.readString();
        data.preview = safelyReadBitmap(source);
        data.resizeImagePercents = source.readInt();
        data.srcMediaFileExtension = source.readString();
        data.resizeSpinnerPosition = source.readInt();
        
        return data;
    }
    
    
    private static void safelyWriteString(Parcel dest, String string) {
        if (string != null) {
            dest.writeByte(PreUploadDocumentData.PRESENT);
            dest.writeString(string);
        } else {
            dest.writeByte(PreUploadDocumentData.ABSENT);
        }
    }
    
    
    private static String safelyReadString(Parcel source) {
        boolean isPresent = source.readByte() == PreUploadDocumentData.PRESENT;
        if (isPresent) {
            return source.readString();
        }
        return null;
    }
    
    
    /**
     * Writes PRESENT and then the object, or ABSENT alone for null. The reader checks the marker
     * first, so both sides must agree on which fields carry one.
     */
    private static void safelyWriteSerializable(Parcel dest, Serializable serializable) {
        if (serializable != null) {
            dest.writeByte(PreUploadDocumentData.PRESENT);
            dest.writeSerializable(serializable);
        } else {
            dest.writeByte(PreUploadDocumentData.ABSENT);
        }
    }
    
    
    /**
     * The cast to T is unchecked, so a type mismatch shows up as ClassCastException where the
     * caller assigns the result.
     */
    private static <T> T safelyReadSerializable(Parcel source) {
        boolean isPresent = source.readByte() == PreUploadDocumentData.PRESENT;
        if (isPresent) {
            return (T) source.readSerializable();
        }
        return null;
    }
    
    
    private static void safelyWriteParcelable(Parcel dest, Parcelable parcelable, int flags) {
        if (parcelable != null) {
            dest.writeByte(PreUploadDocumentData.PRESENT);
            dest.writeParcelable(parcelable, flags);
        } else {
            dest.writeByte(PreUploadDocumentData.ABSENT);
        }
    }
    
    
    private static <T extends Parcelable> T safelyReadParcelable(Parcel source, ClassLoader classLoader) {
        boolean isPresent = source.readByte() == PreUploadDocumentData.PRESENT;
        if (isPresent) {
            return source.readParcelable(classLoader);
        }
        return null;
    }
    
    
    /**
     * Writes through Bitmap.writeToParcel, which Bitmap.CREATOR mirrors on the read side.
     */
    private static void safelyWriteBitmap(Parcel dest, Bitmap bitmap, int flags) {
        if (bitmap != null) {
            dest.writeByte(PreUploadDocumentData.PRESENT);
            bitmap.writeToParcel(dest, 0);
        } else {
            dest.writeByte(PreUploadDocumentData.ABSENT);
        }
    }
    
    
    private static Bitmap safelyReadBitmap(Parcel source) {
        boolean isPresent = source.readByte() == PreUploadDocumentData.PRESENT;
        if (isPresent) {
            return Bitmap.CREATOR.createFromParcel(source);
        }
        return null;
    }
    
    
    /**
     * Delegates to the static createFromParcel, which keeps the read order next to writeToParcel.
     */
    public static final Parcelable.Creator<PreUploadDocumentData> CREATOR = new Creator<PreUploadDocumentData>() {
        @Override
        public PreUploadDocumentData[] newArray(int size) {
            return new PreUploadDocumentData[size];
        }
        
        
        @Override
        public PreUploadDocumentData createFromParcel(Parcel source) {
            return PreUploadDocumentData.createFromParcel(source);
        }
    };
    
    /**
     * Markers placed before optional values. Any byte other than PRESENT reads as absent.
     */
    private static final byte ABSENT = 0;
    
    private static final byte PRESENT = 1;
}
