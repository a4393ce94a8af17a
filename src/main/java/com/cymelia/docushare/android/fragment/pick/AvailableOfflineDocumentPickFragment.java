package com.cymelia.docushare.android.fragment.pick;

import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.view.adapter.DocumentListAdapter;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;

/**
 * Pick list of the documents downloaded for offline use. Downloads still in progress are not
 * offered, since only finished documents are in the dao.
 */
public class AvailableOfflineDocumentPickFragment extends BaseDocumentPickFragment<DownloadedDocument> {

	public AvailableOfflineDocumentPickFragment() {
		super(DownloadedDocumentProvider.HELPER);
	}

	@Override
	protected BaseListAdapter<DownloadedDocument> createListAdapter() {
		return new DocumentListAdapter<DownloadedDocument>(getActivity());
	}

	@Override
	protected BaseDocumentDao<DownloadedDocument> createDocumentDao() {
		return new DownloadedDocumentsDao(getActivity());
	}
}
