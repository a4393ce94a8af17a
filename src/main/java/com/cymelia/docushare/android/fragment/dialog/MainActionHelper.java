/*
 * Enables or disables a subclass-defined main action according to whether every registered
 * ReadyStateProvider reports ready; callers invoke evaluateState after readiness may change.
 */
package com.cymelia.docushare.android.fragment.dialog;

import com.google.common.base.Preconditions;

import java.util.List;

public abstract class MainActionHelper {

    private final List<ReadyStateProvider> stateProviders;

    public MainActionHelper(List<ReadyStateProvider> stateProviders) {
        this.stateProviders = Preconditions.checkNotNull(stateProviders);
    }

    /**
     * Stops at the first provider that is not ready; an empty list enables the action.
     */
    public void evaluateState() {
        final int count = stateProviders.size();
        for (int i = 0; i < count; i++) {
            if (!stateProviders.get(i).isReady()) {
                manageMainAction(false);
                return;
            }
        }
        manageMainAction(true);
    }

    public abstract void manageMainAction(boolean enable);
}
