package com.cymelia.docushare.android.fragment.view.mode;

/**
 * How the files screen shows a folder: as a grid, as a list, or as the preview of one document.
 */
public enum ViewMode {
    GRID, LIST, PREVIEW;

    /**
     * Mode used when none has been stored yet.
     */
    public static final ViewMode DEFAULT = LIST;
}
