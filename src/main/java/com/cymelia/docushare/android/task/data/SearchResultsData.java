package com.cymelia.docushare.android.task.data;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * At most limit search results, and the search that found them.
 */
public class SearchResultsData {
    
    public final List<CmisObject> items;
    
    public final int limit;
    
    /**
     * True when the search found more than limit results.
     */
    public final boolean hasMoreItems;
    
    public final String folderId;
    
    public final String searchTerms;
    
    public final boolean isFullText;
    
    
    public SearchResultsData(List<CmisObject> items, int limit, boolean hasMoreItems, String folderId,
            String searchTerms, boolean isFullText) {
        this.items = items;
        this.limit = limit;
        this.hasMoreItems = hasMoreItems;
        this.folderId = folderId;
        this.searchTerms = searchTerms;
        this.isFullText = isFullText;
    }
}
