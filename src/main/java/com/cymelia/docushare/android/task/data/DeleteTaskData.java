package com.cymelia.docushare.android.task.data;

import com.google.common.collect.ImmutableList;

/**
 * Ids that were deleted and ids that could not be; each requested id is in exactly one list.
 */
public class DeleteTaskData {
    
    public final ImmutableList<String> deletedIds;
    
    public final ImmutableList<String> notDeletedIds;
    
    
    public DeleteTaskData(ImmutableList<String> deletedIds, ImmutableList<String> notDeletedIds) {
        this.deletedIds = deletedIds;
        this.notDeletedIds = notDeletedIds;
    }
    
    
    /**
     * True when exactly one object was to be deleted, whether or not that succeeded.
     */
    public boolean isSigleFileDeleteResult() {
        return deletedIds.size() + notDeletedIds.size() == 1;
    }
}
