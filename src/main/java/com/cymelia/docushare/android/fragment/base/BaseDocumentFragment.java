/*
 * Base for fragments that work on one document type. The constructor keeps a helper that turns a
 * document into a Uri, and onCreate asks the subclass for the DAO. documentDao stays null until
 * onCreate has run, so subclasses may use it only after that.
 */
package com.cymelia.docushare.android.fragment.base;

import android.net.Uri;
import android.os.Bundle;

import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.provider.BaseDocumentProvider;

public abstract class BaseDocumentFragment<Document extends BaseDocument> extends BaseFragment {
	// ---------------
	// Fields -
	// ---------------
	protected final BaseDocumentProvider.BaseDocumentHelper<Document> documentHelper;
	protected BaseDocumentDao<Document> documentDao;

	
	protected BaseDocumentFragment(BaseDocumentProvider.BaseDocumentHelper<Document> helper) {
		documentHelper = helper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		documentDao = createDocumentDao();
	}
	
	protected abstract BaseDocumentDao<Document> createDocumentDao();

	protected Uri getUri(Document document) {
		// Goes through getActivity, so it only works while the fragment is attached.
		return documentHelper.getUri(getActivity(), document);
	}

}
