/*
 * Lists imported documents on the shared view-mode document screen. The constructor supplies its
 * title, delete-confirmation strings, analytics category and provider helper. Each stored document
 * also serves as its own view item: loadData wraps the store's filtered values in a single pair
 * collection, and createViewItemMopel returns its input unchanged.
 */
package com.cymelia.docushare.android.fragment;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.adapter.ImportedListAdapter;
import com.cymelia.docushare.android.helpers.PairCollection;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;

public class ImportedFragment
		extends ViewModeDocumentFragment<ImportedDocument, ImportedDocument, ImportedListAdapter> {

	private static final String TAG = ImportedFragment.class.getSimpleName();

	public static ImportedFragment create() {
		return new ImportedFragment();
	}

	public ImportedFragment() {
		super(R.string.imported_documents, R.string.delete_confirm_imported,
				R.plurals.delete_imported_documents_confirmation_message,
				R.string.ga_category_imported, ImportedDocumentProvider.HELPER);
	}

	@Override
	protected void onViewItemClicked(ImportedDocument viewItemModel) {
		onDocumentClicked(viewItemModel);
	}

	@Override
	protected ImportedListAdapter createAdapter() {
		return new ImportedListAdapter(getActivity(), Lists.<ImportedDocument>newArrayList(), viewMode);
	}

	@Override
	protected ImportedDocument getDocumentInPosition(int position) {
		// Positions map straight onto adapter rows, with no separate view-item lookup.
		return adapter.getItem(position);
	}

	@Override
	protected ImportedDocumentsDao createDocumentDao() {
		return new ImportedDocumentsDao(getActivity());
	}

	@Override
	protected PairCollection<ImportedDocument, ImportedDocument> loadData() {
		return PairCollection.single(documentDao.filteredValues());
	}

	@Override
	protected ImportedDocument createViewItemMopel(ImportedDocument document) {
		return document;
	}

	@Override
	public String getBackStackTag() {
		return TAG;
	}
}
