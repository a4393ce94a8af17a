package com.cymelia.docushare.android.fragment.dialog;

/**
 * One readiness check of a dialog's main action, see {@link MainActionHelper}.
 */
public interface ReadyStateProvider {

    boolean isReady();
}
