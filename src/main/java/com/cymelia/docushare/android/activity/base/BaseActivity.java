/*
 * Base activity that logs each lifecycle callback under the concrete subclass's name and reports
 * resume and pause to DocuShareApp. It handles the action bar's up button by navigating to the
 * parent activity. It passes every activity result to DocuShareApp's pass code check once the
 * superclass has handled it. Through ActivityHolder it hands itself out as the Activity.
 */
package com.cymelia.docushare.android.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import com.cymelia.docushare.android.DocuShareApp;

/**
 * Base class for all activities in the application
 */
public class BaseActivity extends FragmentActivity implements ActivityHolder
{
    /**
     * Computed from the runtime class, so each subclass logs under its own simple name, not
     * "BaseActivity".
     */
    private final String logTag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A null bundle means a fresh start; a non-null one means the activity is being recreated
        // from saved state.
        Log.i(logTag, "onCreate: clean start = " + (savedInstanceState == null));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        Log.i(logTag, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        Log.i(logTag, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        Log.i(logTag, "onResume");
        super.onResume();
        // Paired with the onActivityPaused call in onPause; both notifications run after the
        // superclass step.
        DocuShareApp.onActivityResumed(this);
    }

    @Override
    protected void onPause()
    {
        Log.i(logTag, "onPause");
        super.onPause();
        DocuShareApp.onActivityPaused(this);
    }

    @Override
    protected void onStop()
    {
        Log.i(logTag, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the up button; returning true consumes the event so the superclass
        // never sees it.
        if (item.getItemId() == android.R.id.home)
        {
            // app icon in action bar clicked; go home
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result, after the superclass has dispatched the result,
        // so no subclass can opt out.
        DocuShareApp.onActivityResultCheckPassCode(this, requestCode, resultCode, data);
    }

    protected DocuShareApp getDocuShareApp()
    {
        return DocuShareApp.get(this);
    }

    @Override
    public Activity getActivity()
    {
        // Satisfies ActivityHolder by returning this instance.
        return this;
    }
}
