package com.cymelia.docushare.android.activity.base;

import android.app.Activity;
import android.content.Intent;

/**
 * Something that stands for an activity: the activity itself, or a fragment shown in one. Results
 * of activities started through it come back to the holder.
 */
public interface ActivityHolder {

    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
