/*
 * Shows a breadcrumb bar in the action bar's custom view, made of an accounts item followed by one
 * item per folder, with an arrow view between each pair. onViewCreated must run before apply: it
 * inflates the custom view, or reuses one already set on the activity's action bar, and caches the
 * item container and the scroll view. apply shows the breadcrumbs while the fragment's drawer is
 * closed and the plain title otherwise. Item views are kept and only added or removed as the depth
 * changes, and every item sends its clicks to the one listener with the folder id in its tag.
 * NavBarFolderInfo holds the name/id pairs, and a converter parses them from "id/name" strings.
 */
package com.cymelia.docushare.android.fragment.view;

import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class FolderNavigationBar {

    private final BaseFragment fragment;
    private final View.OnClickListener listener;

    private ActionBar actionBar;
    private ViewGroup viewGroup;
    private HorizontalScrollView scrollView;

    /**
     * Tag given to the accounts item at index 0; folder items are tagged with their folder id
     * instead.
     */
    private static final String NAVIGATION_BAR_TAG_ACCOUNTS = null;

    /**
     * Uses a listener that does nothing, so item clicks are ignored.
     */
    public FolderNavigationBar(BaseFragment fragment) {
        this(fragment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public FolderNavigationBar(final BaseFragment fragment, final View.OnClickListener listener) {
        this.fragment = Preconditions.checkNotNull(fragment);
        this.listener = Preconditions.checkNotNull(listener);
    }

    public void onViewCreated() {
        actionBar = fragment.getActivity().getActionBar();
        // The custom view belongs to the activity's action bar, so a previous instance may already
        // have inflated it; in that case the cached children are read from its tags below.
        View topViewGroup = (ViewGroup) actionBar.getCustomView();
        if (topViewGroup == null) {
            actionBar.setCustomView(R.layout.folder_navigation_bar);
            topViewGroup = actionBar.getCustomView();
            // Keeps the child views as tags on the top view so that a later instance that reuses
            // this custom view finds them without looking them up again.
            topViewGroup.setTag(R.id.navigation, topViewGroup.findViewById(R.id.navigation));
            topViewGroup.setTag(R.id.scroll, topViewGroup.findViewById(R.id.scroll));
        }
        viewGroup = (ViewGroup) topViewGroup.getTag(R.id.navigation);
        scrollView = (HorizontalScrollView) topViewGroup.getTag(R.id.scroll);
    }

    public void apply() {
        this.apply(ImmutableList.<FolderNavigationBar.NavBarFolderInfo>of());
    }

    public void apply(final List<NavBarFolderInfo> folders) {
        if (fragment.isDrawerClosed()) {
            applyNavigationMode(folders);
        } else {
            applyNormalMode();
        }

    }

    public void applyNavigationMode(final List<NavBarFolderInfo> folders) {
        setUpActionBar(true);

        // Children alternate item, arrow, item, so n items take 2n-1 children; for example 5
        // children hold (5+1)/2 = 3 items, and 0 children hold 0.
        int nowChildrenCount = (viewGroup.getChildCount() + 1) / 2;
        // One item for each folder plus the leading accounts item.
        int needChildrenCount = folders.size() + 1;

        if (nowChildrenCount < needChildrenCount) {
            final LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            int startIndex = nowChildrenCount;
            // The first item has no arrow in front of it, so it is inflated alone and the loop
            // starts at the next item.
            if (nowChildrenCount == 0) {
                inflater.inflate(R.layout.folder_navigation_bar_item, viewGroup);
                startIndex++;
            }
            for (int i = startIndex; i < needChildrenCount; i++) {
                inflater.inflate(R.layout.folder_navigation_bar_arrow, viewGroup);
                inflater.inflate(R.layout.folder_navigation_bar_item, viewGroup);
            }
        }
        if (nowChildrenCount > needChildrenCount) {
            // Keeps the first need items and the arrows between them. For example, with now=4 (7
            // children) and need=2, 4 views are removed starting at index 3, which leaves item,
            // arrow, item.
            viewGroup.removeViews((needChildrenCount * 2) - 1, (nowChildrenCount - needChildrenCount) * 2);
        }
        int index = 0;
        updateNavigationItem(viewGroup, index, NAVIGATION_BAR_TAG_ACCOUNTS, fragment.getString(R.string.nav_bar_accounts));
        while (index < needChildrenCount - 1) {
            NavBarFolderInfo folder = folders.get(index);
            String name = folder.name;
            // Folder k (0-based) sits at child index 2(k+1), after the accounts item and k+1
            // arrows. A folder with an empty name, such as the root, is labelled with the account
            // name.
            updateNavigationItem(viewGroup, (++index) * 2, folder.id, Strings.isNullOrEmpty(name) ? getAccountName() : name);
        }

        // Posted so that the scroll happens after the new items are laid out, which keeps the
        // deepest folder in view.
        applyScroll();
    }

    public void applyNormalMode() {
        setUpActionBar(false);
    }

    public void applyScroll() {
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    private void setUpActionBar(boolean navigationMode) {
        actionBar.setDisplayShowCustomEnabled(navigationMode);
        actionBar.setDisplayShowTitleEnabled(!navigationMode);
    }

    private void updateNavigationItem(ViewGroup viewGroup, int index, String tag, String name) {
        final TextView textView = (TextView) viewGroup.getChildAt(index);
        textView.setTag(tag);
        textView.setOnClickListener(listener);
        textView.setText(Strings.isNullOrEmpty(name) ? getAccountName() : name);
    }

    private String accountName;

    /**
     * Loads the account name on first use and reuses it for the life of this instance. If the
     * description is null, the lookup is repeated on the next call.
     */
    private String getAccountName() {
        if (accountName == null) {
            Account account = new AccountDao(fragment.getActivity())
                    .get(DocuShareApp.get(fragment.getActivity()).loginTaskData.accountId);
            accountName = account.description;
        }
        return accountName;
    }

    public static class NavBarFolderInfo {
        /**
         * Has an empty name and id; joinPath skips it, and the converter returns it for the input
         * "/".
         */
        public static final NavBarFolderInfo ROOT_FOLDER = new NavBarFolderInfo("", "");

        public final String name;
        public final String id;

        public NavBarFolderInfo(String name, String id) {
            this.name = name;
            this.id = CmisObjects.cleanId(id);
        }

        public NavBarFolderInfo(CmisObject obj) {
            this(obj.getName(), obj.getId());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof NavBarFolderInfo))
                return false;
            NavBarFolderInfo info = (NavBarFolderInfo) obj;
            return Objects.equal(name, info.name) && Objects.equal(id, info.id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name, id);
        }

        @Override
        public String toString() {
            return "[" + name + "]";
        }

        /**
         * Joins the folder names into a path and skips the root, so [ROOT, A, B] gives "/A/B" and
         * an empty list gives "".
         */
        public static String joinPath(List<NavBarFolderInfo> folders) {
            StringBuilder stringBuilder = new StringBuilder();
            for (NavBarFolderInfo navBarFolderInfo : folders) {
                if (Objects.equal(navBarFolderInfo, ROOT_FOLDER)) {
                    continue;
                }
                stringBuilder.append("/").append(navBarFolderInfo.name);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Splits its input at the first slash into id and name, so "f1/Docs/Old" gives id "f1" and
     * name "Docs/Old". The input must contain a slash, because with none indexOf returns -1 and
     * substring(0, -1) throws.
     */
    public static final Function<Object, NavBarFolderInfo> NAV_BAR_FOLDER_INFO_CONVERTER = new Function<Object, NavBarFolderInfo>() {
        @Override
        public NavBarFolderInfo apply(Object obj) {
            final String path = String.valueOf(obj);
            int idx = path.indexOf("/");
            String id = path.substring(0, idx);
            String name = path.substring(idx + 1);
            NavBarFolderInfo navBarFolderInfo =
                    Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(id)
                            ? NavBarFolderInfo.ROOT_FOLDER
                            : new NavBarFolderInfo(name, id);
            return navBarFolderInfo;
        }
    };

}
