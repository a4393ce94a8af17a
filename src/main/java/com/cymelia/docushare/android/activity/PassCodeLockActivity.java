/*
 * Runs a four-digit keypad screen in one of three modes, chosen by the request code in the start
 * intent: check the stored pass code, check it to turn the lock off, or create a new one. Digit
 * buttons fill four EditTexts in order. Once the fourth box is filled, the digit keys are
 * detached, and 500 ms later the digits are joined and passed to onPasscode. onPasscode either
 * compares them with the stored value or moves the create flow on through the old code, the new
 * code and its confirmation. finishWith reports the outcome through setResult, with any new code
 * in an intent extra. The create-flow progress, retry count and cursor are kept across recreation
 * in the saved-state bundle.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.ActivityHolder;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

/**
 * 
 * Provides a user interface to create, enter and release the pass code locker.
 * 
 */
public class PassCodeLockActivity extends FragmentActivity implements ActivityHolder, View.OnClickListener {

	/**
	 * Key used both as the intent extra and in saved state for the mode. A missing value reads as
	 * REQUEST_CODE_NONE, which makes onCreate close the screen at once.
	 */
	private static final String KEY_REQUEST_TYPE = "request_type";
	private static final int REQUEST_CODE_NONE = 0;

	/**
	 * The request codes also serve as the mode values, so the caller's onActivityResult receives
	 * the same number that selected the mode here.
	 */
	public static final int REQUEST_CODE_CREATE_PASSCODE = 9001;
	private static final int REQUEST_CODE_ENTER_PASSCODE = 9000;
	public static final int REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF = 1400;
	/**
	 * Returned by finishWith only in plain enter mode when success is false, for example on back
	 * press. Callers test for it with isPassCodeInvalid.
	 */
	private static final int RESULT_CODE_INVALID_PASSCODE = 8000;	

	public static final String KEY_NEW_PASSCODE = "new_passcode";
	private static final String KEY_PASSCODE_RETRIES = "passcode_retries";
	private static final String KEY_OLD_ENTERED_PASSCODE = "old_entered_passcode";
	private static final String KEY_INPUT_INDEX = "input_index";
	/**
	 * Candidate code from the first new-code entry. A non-null value means the next entry is the
	 * confirmation.
	 */
	private String newPassCode;
	/**
	 * Counts failed confirmations. On the second miss the candidate is dropped and the count goes
	 * back to 0.
	 */
	private int passCodeRetries;
	private int requestType;
	/**
	 * Set to the stored code once the user has typed it correctly in create mode. Equality with
	 * oldPassCode marks that step as passed. When no lock is enabled, both are null, so the step
	 * counts as passed from the start.
	 */
	private String oldEnteredPassCode;

	/**
	 * One box per digit. inputIndex points at the box that receives the next digit and stays in
	 * the range 0..3.
	 */
	private EditText[] editTexts = new EditText[4];	
	private int inputIndex = 0;
	/**
	 * True only while all four boxes are filled and the delayed submit is pending. Backspace uses
	 * it to tell a filled fourth box from an empty one.
	 */
	private boolean isLastEditText = false;

	private Toast toast;
	private TextView titleTextView;

	private ApplicationPreferences applicationPreferences;
	/**
	 * Stored code, read in onCreate only when the lock is enabled; otherwise null.
	 */
	private String oldPassCode;

	/**
	 * Digit button ids in order, used to attach and detach this activity as their click listener.
	 */
	private int[] idList = {
			R.id.button0,
			R.id.button1,
			R.id.button2,
			R.id.button3,
			R.id.button4,
			R.id.button5,
			R.id.button6,
			R.id.button7,
			R.id.button8,
			R.id.button9 

	};

	private Handler handler = new Handler();

	/**
	 * Posted 500 ms after the fourth digit. It submits the code, then moves the cursor back to the
	 * first box.
	 */
	private Runnable finishPasscodeEntering = new Runnable() {

		@Override
		public void run() {
			onPasscodeEnteringFinished();
			inputIndex = 0;

		}
	};

	public static void startCreatePassCode(ActivityHolder activityHolder) {
		start(activityHolder, REQUEST_CODE_CREATE_PASSCODE);
	}

	public static void startEnterPassCode(ActivityHolder activityHolder) {
		start(activityHolder, REQUEST_CODE_ENTER_PASSCODE);
	}

	public static void startEnterPassCodeLockOff(ActivityHolder activityHolder) {
		start(activityHolder, REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF);
	}

	/**
	 * The mode goes into the intent extra read by onCreate and is also passed as the request code
	 * for the result.
	 */
	private static void start(ActivityHolder activityHolder, int requestCode) {
		Intent starter = new Intent(activityHolder.getActivity(), PassCodeLockActivity.class);
		starter.putExtra(KEY_REQUEST_TYPE, requestCode);
		activityHolder.startActivityForResult(starter, requestCode);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);

		requestType = getIntent().getIntExtra(KEY_REQUEST_TYPE, REQUEST_CODE_NONE);

		if (savedInstanceState != null) {
			newPassCode = savedInstanceState.getString(KEY_NEW_PASSCODE);
			passCodeRetries = savedInstanceState.getInt(KEY_PASSCODE_RETRIES);
			// A saved mode takes precedence over the intent's, and the intent value is used if the
			// key is absent.
			requestType = savedInstanceState.getInt(KEY_REQUEST_TYPE, requestType);
			oldEnteredPassCode = savedInstanceState.getString(KEY_OLD_ENTERED_PASSCODE);
			inputIndex = savedInstanceState.getInt(KEY_INPUT_INDEX, 0);
		}
		// No mode from either source leaves nothing to do, so the screen closes without setting a
		// result.
		if (requestType == REQUEST_CODE_NONE) {
			finish();
			return;
		}

		// A single Toast is created here and reused by every notify call. It is centred, with its
		// vertical offset negated.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				toast.getXOffset(), -toast.getYOffset());

		titleTextView = (TextView) findViewById(R.id.passcode_title);

		applicationPreferences = new ApplicationPreferences(this);

		if (applicationPreferences.getPassCodeLockEnabled()) {
			oldPassCode = applicationPreferences.getPassCodeLockValue();
		}

		findEditText(0, R.id.passcode_edit_text_1);
		findEditText(1, R.id.passcode_edit_text_2);
		findEditText(2, R.id.passcode_edit_text_3);
		findEditText(3, R.id.passcode_edit_text_4);

		// Restores the create-flow title from saved state: old code not yet confirmed, old code
		// confirmed or none stored, or candidate awaiting confirmation. Each later check overrides
		// the earlier ones.
		if (isCreatingPassCode()) {
			titleTextView.setText(R.string.passcode_enter_your_passcode);

			if (Objects.equal(oldPassCode, oldEnteredPassCode)) {
				titleTextView.setText(R.string.passcode_enter_your_new_passcode);
			}

			if (newPassCode != null) {
				titleTextView.setText(R.string.passcode_confirm_your_passcode);
			}
		}
		if (isEnteringPassCode() || isEnteringPassCodeLockOff()) {
			titleTextView.setText(R.string.passcode_enter_your_passcode);

		}

		((Button) findViewById(R.id.backspace_button)).setOnClickListener(this);

		for (int ids : idList)
			findViewById(ids).setOnClickListener(this);

		// use locked orientation only when using smartphones
		if (!getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Detaches only the digit buttons, so no fifth digit can be typed while the submit is pending.
	 * Backspace keeps its listener.
	 */
	public void removeButtonsListeners(){
		for (int ids: idList){
			findViewById(ids).setOnClickListener(null);
		}
	}
	
	public void addButtonsListeners(){
		for (int ids: idList){
			findViewById(ids).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {

		view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		if (view.getId() != R.id.backspace_button) {

			// The pressed button's label becomes the digit in the current box.
			editTexts[inputIndex].setText(((Button) view).getText());

			// Boxes 0..2 advance the cursor. The fourth box keeps the cursor at 3, locks the
			// keypad and schedules the submit, leaving a 500 ms window in which backspace can
			// cancel it.
			if (inputIndex < 3) {
				isLastEditText = false;
				inputIndex += 1;
			}
			else {
				isLastEditText = true;
				removeButtonsListeners();
				handler.postDelayed(finishPasscodeEntering, 500);
			}

		} else {

			// With the cursor on 1..3 and no pending submit, the cursor moves back and that box is
			// cleared; at 0 nothing happens. Example: after typing 1 and 2, inputIndex is 2, and
			// backspace sets it to 1 and clears box 1.
			if (inputIndex > 0 && inputIndex < 3 || (inputIndex == 3 && isLastEditText == false) ) { 
				inputIndex -= 1;	        
				editTexts[inputIndex].getText().clear();
			} else if (inputIndex == 3 && isLastEditText == true) {
				handler.removeCallbacks(finishPasscodeEntering);
				editTexts[inputIndex].getText().clear();	
				isLastEditText = false;
				addButtonsListeners();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isCreatingPassCode() || isEnteringPassCodeLockOff()) {
			DocuShareApp.onActivityResumed(this, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// In create mode, leaving the screen throws away progress. 300 ms later the pending submit
		// is cancelled, all flow state and boxes are reset, and the title goes back to the first
		// step for whether a code is stored.
		if (isCreatingPassCode()) {
			DocuShareApp.onActivityPaused(this);
			titleTextView.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.removeCallbacks(finishPasscodeEntering);
					isLastEditText = false;
					addButtonsListeners();
					oldEnteredPassCode = null;
					newPassCode = null;
					passCodeRetries = 0;
					inputIndex = 0;

					for(EditText editText : editTexts) {
						editText.getText().clear();
					}
					titleTextView.setText(oldPassCode != null ? R.string.passcode_enter_your_passcode :
						R.string.passcode_enter_your_new_passcode);
				}
			}, 300);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_NEW_PASSCODE, newPassCode);
		outState.putInt(KEY_PASSCODE_RETRIES, passCodeRetries);
		outState.putInt(KEY_REQUEST_TYPE, requestType);
		outState.putString(KEY_OLD_ENTERED_PASSCODE, oldEnteredPassCode);
		outState.putInt(KEY_INPUT_INDEX, inputIndex);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super closes the activity.
		finishWith(false);
		super.onBackPressed();
	}

	private boolean isCreatingPassCode() {
		return requestType == REQUEST_CODE_CREATE_PASSCODE;
	}

	private boolean isEnteringPassCode() {
		return requestType == REQUEST_CODE_ENTER_PASSCODE;
	}

	private boolean isEnteringPassCodeLockOff() {
		return requestType == REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF;
	}

	private void notify(int resId) {
		toast.setText(resId);
		toast.show();
	}

	/**
	 * Handles a complete four-digit entry according to the mode. The enter modes compare it with
	 * the value read from preferences now, and finish only on a match; a mismatch just shows a
	 * toast so the user can try again.
	 */
	protected void onPasscode(String passcode) {
		if (isEnteringPassCode() || isEnteringPassCodeLockOff()) {
			if (Objects.equal(passcode, applicationPreferences.getPassCodeLockValue())) {
				finishWith(true);
			} else {
				notify(R.string.passcode_not_correct);
			}
		} else if (isCreatingPassCode()) {
			// Create step 1: while the old code is unconfirmed, a match records it and asks for
			// the new code. Otherwise the user is told, and the flow stays on this step.
			if (!Objects.equal(oldPassCode, oldEnteredPassCode)) {
				if (Objects.equal(oldPassCode, passcode)) {
					oldEnteredPassCode = passcode;
					titleTextView.setText(R.string.passcode_enter_your_new_passcode);
				} else {
					titleTextView.setText(R.string.passcode_enter_your_passcode);
					notify(R.string.passcode_not_correct);
				}
			} else {

				// Step 2 stores the candidate and step 3 compares the confirmation. Example: the
				// first miss sets passCodeRetries to 1 and shows a toast; the second miss returns
				// to the new-code step with no candidate.
				if (newPassCode == null) {
					newPassCode = passcode;
					titleTextView.setText(R.string.passcode_confirm_your_passcode);
				} else {
					if (Objects.equal(newPassCode, passcode)) {
						finishWith(true, newPassCode);
					} else {
						passCodeRetries++;
						if (passCodeRetries < 2) {
							titleTextView.setText(R.string.passcode_confirm_your_passcode);
							notify(R.string.passcode_confirmation_not_correct);
						} else {
							titleTextView.setText(R.string.passcode_enter_your_new_passcode);
							newPassCode = null;
							passCodeRetries = 0;
						}
					}
				}
			}
		} else {
			// Any other mode finishes with failure.
			finishWith(false);
		}
	}

	private void finishWith(boolean success) {
		finishWith(success, null);
	}

	/**
	 * Maps the outcome to a result code per mode. Success gives RESULT_OK. Failure gives
	 * RESULT_CODE_INVALID_PASSCODE in plain enter mode and RESULT_CANCELED in the other two. The
	 * new-code extra is non-null only after a confirmed create.
	 */
	private void finishWith(boolean success, String newPassCode) {
		int resultCode = 0;
		if (isEnteringPassCode()) {
			resultCode = success ? Activity.RESULT_OK : RESULT_CODE_INVALID_PASSCODE;			
		}
		if (isCreatingPassCode() || isEnteringPassCodeLockOff()) {
			resultCode = success ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		}
		// The starting intent is reused as the result data.
		setResult(resultCode, getIntent().putExtra(KEY_NEW_PASSCODE, newPassCode));
		finish();
	}

	public static boolean isPassCodeInvalid(int resultCode) {
		return resultCode == RESULT_CODE_INVALID_PASSCODE;
	}

	private void findEditText(int number, int id) {
		editTexts[number] = (EditText) findViewById(id);
		// Each box is tagged with its index.
		editTexts[number].setTag(number);
	}

	private String value(int number) {
		return editTexts[number].getText().toString();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	private void onPasscodeEnteringFinished() {
		// Joins the boxes in order, so 1, 2, 3, 4 gives "1234". It then clears the boxes and
		// re-attaches the digit listeners; the runnable resets the cursor afterwards.
		onPasscode(value(0) + value(1) + value(2) + value(3));

		for (EditText editText : editTexts)
			editText.getEditableText().clear();

		addButtonsListeners();

	}
}
