package com.cymelia.docushare.android.task.param;

/**
 * What to search for and where: an empty or null folderId searches the whole repository.
 */
public class SearchTaskParam {
    
    public final String folderId;
    
    public final String searchQuery;
    
    public final boolean fullTextSearch;
    
    
    public SearchTaskParam(String folderId, String searchQuery, boolean fullTextSearch) {
        this.folderId = folderId;
        this.searchQuery = searchQuery;
        this.fullTextSearch = fullTextSearch;
    }
}
