/*
 * Turns a list of content URIs into queued upload records. Each URI gets its display name, a set
 * of CMIS document properties and a fresh id from NewDocumentUploadDao. The finished records are
 * cleared by id from the cancelled-download store, then stored in one put call and returned.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledDownloadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.task.base.ContextDataTask;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/** Task to add new documents to upload queue. */
public class MultipleUploadTask extends ContextDataTask<MultipleUploadTaskParam, Void, ArrayList<NewDocumentUpload>> {

	private static final String TAG = MultipleUploadTask.class.getSimpleName();

	public MultipleUploadTask(Context context) {
		super(context);
	}

	@Override
	protected ArrayList<NewDocumentUpload> produceData(MultipleUploadTaskParam... args) throws Exception {
		MultipleUploadTaskParam param = args[0];
		ArrayList<Uri> uris = param.getUris();

		// Sized for the case where every URI succeeds; URIs that throw are logged and skipped, so
		// the result can be shorter than the input.
		ArrayList<NewDocumentUpload> result = Lists.newArrayListWithExpectedSize(uris.size());

		NewDocumentUploadDao dao = new NewDocumentUploadDao(getContext());

		CancelledDownloadDao cancelledDownloadDao = new CancelledDownloadDao(getContext());

		for (Uri uri : uris) {
			try {
				String sUri = uri.toString();
				String displayName = IOHelper.getDocumentDisplayName(getContext(), sUri);
				Bundle props = new Bundle();
				// The display name serves as both the object name and the content stream file
				// name, and the type is the base CMIS document type.
				props.putString(PropertyIds.NAME, displayName);
				props.putString(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
				props.putString(PropertyIds.CONTENT_STREAM_FILE_NAME, displayName);

				int id = dao.assignId();
				NewDocumentUpload newDocumentUpload = new NewDocumentUpload(id, sUri, displayName, props, param.folderId, param.accountId,
						param.location, -1);
				result.add(newDocumentUpload);
			} catch (Exception ex) {
				// e.g. Security Exception without enough permissions to access uri
				Log.e(TAG, ex.getMessage(), ex);
			}
		}

		// Remove the newly assigned ids from the cancelled downloads
		cancelledDownloadDao.delAll(Collections2.transform(result, new Function<NewDocumentUpload, Integer>() {
			// Collections2.transform yields a lazy view that maps each record to its id and is
			// evaluated as delAll reads it.
			@Override
			public Integer apply(NewDocumentUpload input) {
				return input.id;
			}
		}));

		// Records are persisted only after their ids have been removed from the cancelled
		// downloads.
		dao.put(result);
		return result;
	}

}
