package com.cymelia.docushare.android.task.param;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Ids of the objects to delete, in the order given.
 */
public class DeleteTaskParam {
    
    public final List<String> ids;
    
    
    public DeleteTaskParam(String[] ids) {
        this.ids = ImmutableList.copyOf(ids);
    }
}
