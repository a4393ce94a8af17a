/*
 * Gives the base pick fragment its three parts for imported documents. The provider helper goes to
 * the super constructor, and the two factory methods build the list adapter and the dao.
 */
package com.cymelia.docushare.android.fragment.pick;

import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.view.adapter.DocumentListAdapter;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;

/**
 * Pick list of the imported documents.
 */
public class ImportedDocumentPickFragment extends BaseDocumentPickFragment<ImportedDocument> {

	public ImportedDocumentPickFragment() {
		super(ImportedDocumentProvider.HELPER);
	}

	/**
	 * Both factory methods use getActivity, so they must run while the fragment is attached;
	 * otherwise they receive a null context.
	 */
	@Override
	protected BaseListAdapter<ImportedDocument> createListAdapter() {
		return new DocumentListAdapter<ImportedDocument>(getActivity());
	}

	@Override
	protected BaseDocumentDao<ImportedDocument> createDocumentDao() {
		// Picks are read from the imported documents dao, so the list holds only what that dao
		// stores.
		return new ImportedDocumentsDao(getActivity());
	}
}
