/*
 * Lists the saved accounts and opens the files screen for whichever account the user picks, either
 * by tapping a row or straight from an "account_id" argument. onCreate loads the accounts from
 * AccountDao into the list the adapter is built on in onCreateView. reloadAccounts asks the DAO
 * again and reloads the adapter; the account dialogs call it when they close. The
 * FolderNavigationBar made in onCreate is applied on resume and on drawer changes, and put back to
 * normal mode on pause.
 */
package com.cymelia.docushare.android.fragment.account;

import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;

import java.util.List;

public class AccountsFragment extends BaseFragment {
    private FolderNavigationBar folderNavigationBar;
    private BaseListAdapter<Account> arrayAdapter;
    private List<Account> accounts;
    private AccountDao accountDao;
    public static final String TAG = "AccountsFragment";

    private Fragment thisView = this;

    /**
     * Attaches the given Bundle through Fragments.setArguments. onCreate reads these arguments
     * without a null check, so the Bundle must be non-null; an "account_id" in it makes the
     * fragment jump straight to that account's files.
     */
    public static AccountsFragment create(Bundle arguments) {
        AccountsFragment fragment = new AccountsFragment();
        return Fragments.setArguments(fragment, arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountDao = new AccountDao(getActivity());
        // Lists.newArrayList builds a fresh ArrayList, so the adapter and the context-menu lookups
        // work on their own list rather than on the one asList returned.
        accounts = Lists.newArrayList(accountDao.asList());

        Bundle arguments = getArguments();
        // Forwarding path: a copy is passed on because the original is cleared right after. Once
        // the arguments are cleared, a later onCreate of the same fragment finds no id and stays
        // on the list.
        if (arguments.getString("account_id") != null) {
            Bundle argumentsCopy = new Bundle(arguments);

            continueWithBundle(argumentsCopy);
            arguments.clear();
        }

        setHasOptionsMenu(true);

        // Built in onCreate, before any view exists, so onResume, onPause and the drawer callbacks
        // can call it directly.
        folderNavigationBar = new FolderNavigationBar(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_list, container, false);
        FindView.inView(rootView);

        AbsListView listView = (AbsListView) rootView.findViewById(android.R.id.list);
        ImageButton addAccountButton = (ImageButton) rootView.findViewById(R.id.AccountFloatingActionButton);

        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_add_account, null);
                EditAccountFragment.show(getFragmentManager());
            }
        });

        // A pull-to-refresh only hides the spinner again; the list contents change through
        // reloadAccounts, not through this gesture.
        final SwipeRefreshLayout swipe_container = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe_container.setRefreshing(false);
            }
        });

        listView.setAdapter(arrayAdapter = new BaseListAdapter<Account>(getActivity(), accounts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated once, and its three child views are kept as tags keyed by
                // their own ids, so recycled rows skip findViewById.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.fragment_account_list_item, parent, false);
                    convertView.setTag(R.id.name, convertView.findViewById(R.id.name));
                    convertView.setTag(R.id.info, convertView.findViewById(R.id.info));
                    convertView.setTag(R.id.icon, convertView.findViewById(R.id.icon));
                }
                // Kept as a final local so the long-click listener below can open the context menu
                // for this row.
                final View thisView = convertView;

                final Account account = getItem(position);

                // Tint the shape behind the account icon
                View aIcon = convertView.findViewById(R.id.icon);

                // The cast chain expects a specific background: a DrawableContainer whose first
                // child is a LayerDrawable whose bottom layer is a GradientDrawable. Any other
                // background throws ClassCastException. The fill colour is fixed rather than taken
                // from the account.
                DrawableContainer.DrawableContainerState containerState =
                        (DrawableContainer.DrawableContainerState) aIcon.getBackground().getConstantState();
                LayerDrawable layerDrawable = (LayerDrawable) containerState.getChildren()[0];
                GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
                gradientDrawable.setColor(Color.parseColor("#218ACE"));


                ((TextView) convertView.getTag(R.id.name)).setText(account.description);
                ((ImageButton) convertView.getTag(R.id.info)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewAccountFragment.show(getFragmentManager(), account);
                    }
                });
                ((TextView) convertView.getTag(R.id.name)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_event_select_account, null);
                        // Tapping either the name or the icon leads here, so both routes log the
                        // same event and open the same account.
                        continueWithAccountId(account.id);
                    }
                });
                ((Button) convertView.getTag(R.id.icon)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_event_select_account, null);
                        continueWithAccountId(account.id);
                    }
                });

                ((Button) convertView.getTag(R.id.icon)).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press on the icon opens the row's context menu, which is handled
                        // by onCreateContextMenu below. Returning true consumes the press, so no
                        // click follows it.
                        thisView.showContextMenu();
                        return true;
                    }
                });

                return convertView;
            }
        });

        // Registering the list means onCreateContextMenu receives the list view itself; that is
        // why the id check below compares against android.R.id.list.
        registerForContextMenu(listView);

        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        if (view.getId() == android.R.id.list) {
            // The adapter position indexes this.accounts directly. This holds only while that list
            // matches what the adapter is showing.
            int listPosition = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;

            Account account = this.accounts.get(listPosition);

            menu.setHeaderTitle(account.description);

            // Item id 0 is the value onContextItemSelected checks for.
            menu.add(Menu.NONE, 0, 0, "View Account Info");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every item, so the selection is consumed here even when the id is not
        // 0.
        int listPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        Account account = this.accounts.get(listPosition);

        if (item.getItemId() == 0) {
            TrackersFollowAnalytics.sendEventAccounts(getActivity(), R.string.ga_action_view_account);
            ViewAccountFragment.show(getFragmentManager(), account);
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (folderNavigationBar != null) {
            folderNavigationBar.onViewCreated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackersFollowAnalytics.sendEventForFlow(getContext(), R.string.ga_category_accounts, null);
        // Navigation bar state is reapplied each time the fragment comes back to the foreground;
        // onPause puts it back to normal mode.
        folderNavigationBar.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        folderNavigationBar.applyNormalMode();
    }

    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();

        folderNavigationBar.apply();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();

        folderNavigationBar.apply();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.accounts_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    /**
     * Reads the current accounts from the DAO and hands them to the adapter.
     * BaseSingleAccountFragment.dismiss calls this when this fragment fills main_content, so edits
     * show as soon as a dialog closes.
     */
    public void reloadAccounts() {
        List<Account> accounts = accountDao.asList();

        arrayAdapter.reload(accounts);
    }

    /**
     * Both entry paths end here or in continueWithBundle. Each creates a FilesFragment, either
     * from a bare id or from the whole argument Bundle, and starts it through
     * startFragmentInBackStack.
     */
    private void continueWithAccountId(String id) {
        startFragmentInBackStack( FilesFragment.create(id) );
    }

    private void continueWithBundle(Bundle arguments) {
        startFragmentInBackStack( FilesFragment.create(arguments) );
    }
}
