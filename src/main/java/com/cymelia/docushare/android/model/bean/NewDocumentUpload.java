/*
 * Serializable record of one queued new-document upload: source URI, target folder and account,
 * name, location, resize setting, flags and progress. The CMIS properties arrive in a Bundle and
 * are held twice. One copy is live objects in a transient map; the other is Base64 text of each
 * value's Java serialization in propertiesSource. Only the text survives serialization, so after
 * deserialization the live map is null and the synchronized getters rebuild entries from the text
 * on demand.
 */
package com.cymelia.docushare.android.model.bean;

import android.os.Bundle;
import android.util.Base64;

import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.service.UploadService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NewDocumentUpload implements Serializable {

	private static final long serialVersionUID = -9173364313293509695L;

	public static final String KEY_ID = "id";

	public int id;

	public String documentName;
	
	public String folderId;

	/**
	 * This map is not serialized; it stays null after deserialization until one of the getters
	 * recreates it.
	 */
	private transient HashMap<String, Object> properties;

	public HashMap<String, String> propertiesSource;

	public String uri;

	public String accountId;

	public String mimeType;

	public boolean fileCopied;

	public boolean failedOnce;

	public String location;
	
	public boolean isAudio;
	
	public boolean isCreateMediaFlow;

	/**
	 * -1 is only the field default, because the constructor always overwrites it with the
	 * argument.
	 */
	public int imageResizePercents = -1;

	public UploadService.ProgressState progressState;

	public NewDocumentUpload(int id, String uri, String documentName, Bundle properties, String folderId,
			String accountId, String location, int imageResizePercents) {

		super();

		this.id = id;
		this.uri = uri;
		this.documentName = documentName;
		this.location = location;
		this.imageResizePercents = imageResizePercents;

		// The maps are built while holding the monitor, the same lock the synchronized getters
		// take before reading them.
		synchronized (this) {
			this.properties = new HashMap<String, Object>();
			// A null Bundle throws NullPointerException here.
			for (String key : properties.keySet()) {
				this.properties.put(key, properties.getSerializable(key));
			}

			// keep a Base64 serialized copy so the properties survive serialization of this object
			propertiesSource = new HashMap<String, String>();
			for (String key : this.properties.keySet()) {
				Object value = this.properties.get(key);
				ByteArrayOutputStream bos = null;
				ObjectOutputStream oos = null;
				try {
					bos = new ByteArrayOutputStream();
					oos = new ObjectOutputStream(bos);
					// A value that is not Serializable makes writeObject throw; that surfaces as a
					// RuntimeException and aborts construction.
					oos.writeObject(value);
					// NO_WRAP keeps each encoded value on a single line with no line breaks.
					propertiesSource.put(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					IOHelper.safelyClose(oos);
				}
			}

		}

		this.folderId = folderId;
		this.accountId = accountId;

		resetProgressState();
	}

	public void resetProgressState() {
		// Each reset creates a new progress-state object instead of sharing one.
		this.progressState = new UploadService.ProgressState(100, 0, true, UploadService.ProgressState.Status.PENDING, null);
	}

	public String getUploadFileName() {
		// The upload file is named by the decimal id alone.
		return String.valueOf(id);
	}

	@Override
	public String toString() {
		return "NewDocumentUpload [id=" + id + ", documentName=" + documentName + ", progressState="
				+ (progressState != null ? progressState.toString() : null) + ", properties=" + properties + ", uri="
				+ uri + ", folderId=" + folderId + ", accountId=" + accountId + ", mimeType=" + mimeType
				+ ", fileCopied=" + fileCopied + ", failedOnce=" + failedOnce + "]";
	}

	/**
	 * This flag is transient, so after deserialization it is false and the next getter call
	 * rebuilds the map.
	 */
	private transient boolean propertiesCreated = false;

	public synchronized Map<String, Object> getCMISProperties() {
		// Once the map is complete, the same mutable map is returned on every call.
		if (propertiesCreated)
			return properties;
		if (properties == null)
			properties = new HashMap<String, Object>();
		for (String key : propertiesSource.keySet()) {
			// Entries already decoded one at a time through getCMISProperty are kept rather than
			// decoded again.
			if (!properties.containsKey(key)) {
				String value = propertiesSource.get(key);
				properties.put(key, deserialize(value));
			}
		}
		propertiesCreated = true;
		return properties;
	}

	public synchronized Object getCMISProperty(String key) {
		if (propertiesCreated)
			return properties.get(key);
		if (properties == null)
			properties = new HashMap<String, Object>();
		Object result = properties.get(key);
		// A value stored as null is decoded again on every call, because null also means not yet
		// loaded.
		if (result == null) {
			String inputDataString = propertiesSource.get(key);
			if (inputDataString != null) {
				result = deserialize(inputDataString); 
				properties.put(key, result);
			}
		}

		return result;
	}

	/**
	 * Reverses the constructor's encoding; any decoding or class-loading error becomes a
	 * RuntimeException.
	 */
	private Object deserialize(String inputDataString) {
		ObjectInputStream ois = null;
		try {
			byte[] raw = Base64.decode(inputDataString, Base64.NO_WRAP);
			ois = new ObjectInputStream(new ByteArrayInputStream(raw));
			return ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOHelper.safelyClose(ois);
		}
	}
}
