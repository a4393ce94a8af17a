/*
 * Saves a list's or grid's scroll position and later restores it. updateSelectionState records the
 * state, and selectListItem, which throws if it is called first, restores it. The class implements
 * Serializable, so the state can be stored with the rest of a saved state.
 */
package com.cymelia.docushare.android.fragment.view;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cymelia.docushare.android.fragment.view.mode.ViewMode;

import java.io.Serializable;

public class ListViewSelectionContext implements Serializable {

    private static final long serialVersionUID = -8921242789542491947L;

    private enum SelectionRule {
        CURRENT_ITEM_SELECTION, FIRST_VISIBLE_ITEM_SELECTION
    }

    private int firstVisiblePosition = 0;
    private int offset = 0;
    private int listPosition = 0;

    private SelectionRule ruleForSelection;

    /**
     * Grid mode records only the given position. List mode records the first visible position and
     * the pixel top of the first child view, or 0 when no child views exist, so that the exact
     * scroll offset can be restored.
     */
    public void updateSelectionState(final AbsListView absListView, final int position, final ViewMode viewMode) {

        if (viewMode == ViewMode.GRID) {
            this.listPosition = position;
            this.ruleForSelection = SelectionRule.FIRST_VISIBLE_ITEM_SELECTION;
        } else {
            this.firstVisiblePosition = absListView.getFirstVisiblePosition();
            final View absListViewTop = absListView.getChildAt(0);
            this.offset = absListViewTop != null ? absListViewTop.getTop() : 0;
            this.ruleForSelection = SelectionRule.CURRENT_ITEM_SELECTION;
        }
    }

    public void selectListItem(final AbsListView absListView) {
        if (ruleForSelection == null) {
            throw new IllegalStateException("updateSelectionState() must be called first");
        }

        switch (ruleForSelection) {
            case CURRENT_ITEM_SELECTION:
                ((ListView) absListView).setSelectionFromTop(firstVisiblePosition, offset);
                break;
            case FIRST_VISIBLE_ITEM_SELECTION:
                absListView.setSelection(listPosition);
                break;
        }
    }

    @Override
    public String toString() {
        return "ListViewSelectionContext [firstVisiblePosition=" + firstVisiblePosition + ", offset=" + offset + ", listPosition=" + listPosition + ", ruleForSelection="
            + ruleForSelection + "]";
    }
}
