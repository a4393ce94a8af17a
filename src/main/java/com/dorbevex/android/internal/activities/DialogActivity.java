package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;

/**
 * Shows a push message received while the app is in the foreground as a dialog over the current
 * screen (the manifest gives it a translucent theme). When the message has a URL, "Open" shows it
 * in the SDK web view. The activity closes with the dialog.
 */
public class DialogActivity extends Activity {

    public static final String EXTRA_MESSAGE = "com.dorbevex.internal.MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(DorbeVex.EXTRA_FA_TITLE))
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
        if (TextUtils.isEmpty(url)) {
            builder.setPositiveButton("OK", null);
        } else {
            builder.setNegativeButton("Close", null);
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DorbeVex.launchFaWebView(DialogActivity.this, url);
                }
            });
        }
        builder.show();
    }
}
