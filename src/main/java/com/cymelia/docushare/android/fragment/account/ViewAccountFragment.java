/*
 * Shows one account in a dialog and offers to edit or delete it. onCreateView builds a generic
 * dialog shell and nests the account content inside it, and onViewCreated fills in the title and
 * the two buttons. Edit opens EditAccountFragment for the same account and closes this dialog.
 * Delete first asks for confirmation in a child dialog, and only the confirmation, through onOk,
 * removes the account via accountDao. The account and accountDao come from
 * BaseSingleAccountFragment and are shared by all three steps.
 */
package com.cymelia.docushare.android.fragment.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.AlertDialogDeleteCancelFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.Account;

import java.util.HashMap;
import java.util.Map;

public class ViewAccountFragment extends BaseSingleAccountFragment
		implements AlertDialogDeleteCancelFragment.OnOkListener {
	// ---------------
	// Fields -
	// ---------------
	private static final String FRAGMENT_TAG = ViewAccountFragment.class.getSimpleName();

	// ---------------
	// Public Static Method -
	// ---------------

	public static void show(FragmentManager fm, Account account) {
		// checkNotNull throws NullPointerException at once for a null account, before any fragment
		// is created or shown.
		show(fm, new ViewAccountFragment(), Preconditions.checkNotNull(account), FRAGMENT_TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater dialogInflater = getActivity().getLayoutInflater();
		View dialogView = dialogInflater.inflate(R.layout.dialog, container, false);

		// R.layout.dialog must contain content_wrapper; attaching with true adds the account
		// content straight into that wrapper.
		ViewGroup contentWrapper = (ViewGroup) dialogView.findViewById(R.id.content_wrapper);
		dialogInflater.inflate(R.layout.dialog_content_account_view, contentWrapper, true);

		return dialogView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FindView viewFinder = FindView.inView(view);

		TextView titleView = viewFinder.text(R.id.title);
		titleView.setText(R.string.account_view);
		titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

		Button btnNegative = viewFinder.button(R.id.btn_negative);
		btnNegative.setBackgroundColor(Color.parseColor("#BCC2CB"));
		btnNegative.setText(R.string.edit);
		btnNegative.setVisibility(View.VISIBLE);
		btnNegative.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				// The analytics event is sent before the edit dialog opens and this one is
				// dismissed.
				TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_edit_account, null);
				EditAccountFragment.show(getFragmentManager(), account);
				// Dismissed after the edit dialog is shown, so the edit dialog takes the place of
				// this one.
				dismiss();
			}
		});

		Button btnPositive = viewFinder.button(R.id.btn_positive);
		btnPositive.setBackgroundColor(Color.parseColor("#3B93EC"));
		btnPositive.setText(R.string.delete);
		btnPositive.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				// The account id goes into the map under the key "AccountId" so the event can be
				// tied to this account.
				Map<String, String> dim4Variables = new HashMap<String, String>();
				dim4Variables.put("AccountId", account.id);
				TrackersFollowAnalytics.sendEventAccounts(getActivity(), R.string.ga_action_delete_account_clicked,
						dim4Variables);
				// Uses the child fragment manager so the confirm dialog belongs to this fragment;
				// nothing is deleted here, and deletion waits for onOk.
				AlertDialogDeleteCancelFragment.show(getChildFragmentManager(), FRAGMENT_TAG,
						R.string.delete_account, R.string.delete_account_message);
			}
		});
	}

	@Override
	public void onOk() {
		Map<String, String> dim4Variables = new HashMap<String, String>();
		dim4Variables.put("AccountId", account.id);
		TrackersFollowAnalytics.sendEventAccounts(getActivity(), R.string.ga_action_delete_account_yes, dim4Variables);
		// The account is deleted before the dialog closes, and only after the user confirms.
		accountDao.del(account);
		dismiss();
	}
}
