/*
 * Hosts the navigation drawer and swaps the main content fragment according to the drawer
 * position. Positions 0–2 and 9 replace the content with a fragment and 3 is an inert separator.
 * Position 4 opens a settings dialog, 5–8 start other activities, and any other position shows an
 * empty fragment. Before a switch, the current fragment's state goes into a per-position Bundle
 * array, which is saved and restored with the instance state so each section resumes where it left
 * off. An upload-progress receiver refreshes the drawer when an upload finishes or fails, or
 * defers the refresh to onResume while paused. The failed-upload entry shows only when at least
 * one failed, unfinished and uncancelled upload exists.
 */
package com.cymelia.docushare.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragment;
import com.cymelia.docushare.android.fragment.EmptyFragment;
import com.cymelia.docushare.android.fragment.FailedToUploadFragment;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.fragment.ImportedFragment;
import com.cymelia.docushare.android.fragment.VersionHistoryFragment;
import com.cymelia.docushare.android.fragment.account.AccountsFragment;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.SettingsDialogFragment;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.provider.AssetsProvider;
import com.cymelia.docushare.android.service.UploadService;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Used both as an intent extra naming the section to show and as the saved-state key for the
     * current position.
     */
    public static final String KEY_DRAWER_MENU_POSITION = "drawer_menu_position";
    /**
     * Boolean intent extra; when true on a fresh launch, the drawer slides open after 500 ms.
     */
    public static final String KEY_OPEN_DRAWER_MENU = "open_drawer_menu";

    /**
     * Local broadcast action; its receiver is registered only while resumed and only refreshes the
     * drawer.
     */
    public static final String ACTION_DISCARD_UPLOAD_NEW_DOCUMENT = MainActivity.class.getSimpleName() + ".ACTION_DISCARD_UPLOAD_NEW_DOCUMENT";

    /**
     * Prefix for per-position saved-state keys, e.g. position 2 is stored under
     * "drawer_fragment_state_2".
     */
    private static final String KEY_DRAWER_FRAGMENT_STATE_ = "drawer_fragment_state_";
    /**
     * Index of the divider row: clicks on it are ignored and its row draws the separator
     * background with no text or icon.
     */
    private static final int MENU_SEPARATOR_POSITION = 3;
    /**
     * Index of the failed-uploads row, whose visibility and counter depend on the current upload
     * records.
     */
    private static final int FAILED_TO_UPLOAD_POSITION = 9;

    private static final String getKeyForDrawerFragmentState(int position) {
        return KEY_DRAWER_FRAGMENT_STATE_ + position;
    }

    private FragmentManager fragmentManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * One saved fragment state per drawer entry, indexed like the drawer_menu_titles array.
     */
    private Bundle[] drawerFragmentState;
    /**
     * -1 means no content fragment has been selected yet; onResume and changeDrawerItemPosition
     * test for it.
     */
    private int drawerMenuPosition = -1;
    private BaseAdapter navigationDrawerAdapter;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    private Toast toastNotImplemented;
    private Toast toast;

    private ApplicationPreferences prefs;

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * Analytics category per drawer position; the separator slot holds 0 because clicks at
         * that position return before the lookup.
         */
        int[] categories = {R.string.ga_category_documents, R.string.ga_category_available_offline, R.string.ga_category_imported, 0, R.string.ga_category_settings, R.string.ga_category_help, R.string.ga_category_terms_of_use, R.string.ga_category_about, R.string.ga_category_introduction, R.string.ga_category_failed_to_upload};

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (position == MENU_SEPARATOR_POSITION) {
                return;
            }
            TrackersFollowAnalytics.sendEventForFlow(MainActivity.this, categories[position],
                    getResources().getString(R.string.ga_action_select_in_navigation_drawer));
            selectDrawerMenuItem(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        toastNotImplemented = Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        prefs = new ApplicationPreferences(this);

        if (savedInstanceState == null) {
            // putPreviewFileNamesInUse is given null only on a fresh start, not when the activity
            // is recreated.
            prefs.putPreviewFileNamesInUse(null);
        }

        // Setting up the navigation drawer
        drawerLayout = find(R.id.drawer);

        // Both handlers pass the drawer event on to the current content fragment and call
        // invalidateOptionsMenu, so the action bar menu is rebuilt for the new drawer state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_mf_hamburgermenu,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                BaseFragment fragment = findCurrentFragment();
                if (fragment != null) {
                    fragment.onDrawerOpened();
                }
                // While the drawer is open the title shows the app name; the closed handler sets
                // no title itself.
                getActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                BaseFragment fragment = findCurrentFragment();
                if (fragment != null) {
                    fragment.onDrawerClosed();
                }
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setLogo(R.drawable.ic_actionbar_logo);
        getActionBar().setIcon(R.drawable.ic_actionbar_logo);

        drawerListView = find(R.id.drawer_menu);
        Resources resources = getResources();
        final String[] strings = resources.getStringArray(R.array.drawer_menu_titles);
        final TypedArray array = resources.obtainTypedArray(R.array.drawer_menu_icons);
        // Titles and icons are matched by index, so differing lengths fail here with an
        // IllegalArgumentException.
        Preconditions.checkArgument(strings.length == array.length());

        drawerFragmentState = new Bundle[strings.length];
        // Gives every slot a Bundle, so a section selected before any state was saved still gets a
        // non-null bundle.
        Arrays.fill(drawerFragmentState, 0, drawerFragmentState.length, new Bundle());

        final int[] ids = new int[strings.length];
        for (int i = 0; i < ids.length; i++) {
            // A missing icon entry falls back to the hamburger drawable; ids are copied out so the
            // TypedArray can be recycled right away.
            ids[i] = array.getResourceId(i, R.drawable.ic_mf_hamburgermenu);
        }
        array.recycle();

        navigationDrawerAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return strings.length;
            }

            @Override
            public Object getItem(int position) {
                // The item is never used, because the click listener works from the position
                // alone.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv;
                ImageView bgiv;
                TextView tv;
                View v = convertView;
                // New row views keep their child views as tags keyed by view id. The row's
                // original background is stored too, so a recycled separator row can get it back.
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
                    v.setTag(R.id.icon, v.findViewById(R.id.icon));
                    v.setTag(R.id.bg, v.findViewById(R.id.bg));
                    v.setTag(R.id.text, v.findViewById(R.id.text));
                    v.setTag(R.id.counter, v.findViewById(R.id.counter));
                    v.setTag(R.id.drawer_itself, v.findViewById(R.id.drawer_itself).getBackground());
                }

                iv = (ImageView) v.getTag(R.id.icon);
                iv.setImageResource(ids[position]);
                bgiv = (ImageView) v.getTag(R.id.bg);
                tv = (TextView) v.getTag(R.id.text);
                TextView counterTextView = (TextView) v.getTag(R.id.counter);
                tv.setTypeface(getDocuShareApp().typefaceRobotoLight);
                tv.setText(strings[position]);
                // Separator row: the divider drawable replaces the background and the text and
                // icon are hidden.
                if (position == MENU_SEPARATOR_POSITION) {
                    RelativeLayout rowLayout = (RelativeLayout) v.findViewById(R.id.drawer_itself);
                    rowLayout.setBackgroundResource(R.drawable.ic_mf_drawer_menu_separator);
                    tv.setVisibility(View.GONE);
                    iv.setVisibility(View.GONE);
                    v.findViewById(R.id.icon_wrapper).setVisibility(View.GONE);

                } else {
                    // Other rows restore the stored background, undoing the separator styling if
                    // this view was recycled from that row.
                    v.findViewById(R.id.drawer_itself).setBackgroundDrawable((Drawable) v.getTag(R.id.drawer_itself));
                    tv.setVisibility(View.VISIBLE);
                }
                // Rows after the separator lose their icon and draw text at 84% scale; rows before
                // it are reset to full scale with the icon shown.
                if (position > MENU_SEPARATOR_POSITION) {
                    //is secondary menu
                    v.findViewById(R.id.bg).setMinimumHeight(32);
                    v.findViewById(R.id.icon_wrapper).setVisibility(View.GONE);
                    tv.setScaleX(.84f);
                    tv.setScaleY(.84f);
                    iv.setVisibility(View.GONE);
                } else if (position < MENU_SEPARATOR_POSITION) {
                    v.findViewById(R.id.icon_wrapper).setVisibility(View.VISIBLE);
                    tv.setScaleX(1f);
                    tv.setScaleY(1f);
                    iv.setVisibility(View.VISIBLE);
                }

                if (position == FAILED_TO_UPLOAD_POSITION) {

                    // An upload counts as failed when it has failed at least once, has not reached
                    // DONE and has no cancellation record with the same id. For example, one that
                    // failed once and then finished is not counted.
                    Predicate<NewDocumentUpload> failedFilter = new Predicate<NewDocumentUpload>() {
                        @Override
                        public boolean apply(NewDocumentUpload newDocumentUpload) {
                            return newDocumentUpload.failedOnce && newDocumentUpload.progressState.status != UploadService.ProgressState.Status.DONE &&
                                    cancelledUploadsDao.get(newDocumentUpload.id) == null;
                        }
                    };

                    // The count is taken from a filtered copy of every upload record, and it is
                    // recomputed each time this row is bound.
                    int failedToUpload = Lists.newArrayList(Iterables.filter(uploadsDao.asList(), failedFilter)).size();

                    TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_category_failed_to_upload, null);

                    // With nothing failed the row is set to GONE but stays in the list; otherwise
                    // it shows with the count, e.g. "2".
                    if (failedToUpload == 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);

                        counterTextView.setVisibility(View.VISIBLE);
                        counterTextView.setText(String.valueOf(failedToUpload));
                    }
                } else {
                    // Every other row is made visible with no counter, since its view may be a
                    // recycled failed-uploads row.
                    v.setVisibility(View.VISIBLE);
                    counterTextView.setVisibility(View.GONE);
                }

                return v;
            }

            // The DAOs are created once with the adapter and queried on each bind of the
            // failed-uploads row.
            private final NewDocumentUploadDao uploadsDao = new NewDocumentUploadDao(MainActivity.this);
            private final CancelledNewDocumentUploadDao cancelledUploadsDao = new CancelledNewDocumentUploadDao(MainActivity.this);

        };

        drawerListView.setAdapter(navigationDrawerAdapter);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());

        // Each slot takes its saved bundle when one exists and keeps the default otherwise; the
        // position stays -1 if none was saved.
        if (savedInstanceState != null) {
            for (int i = 0; i < drawerFragmentState.length; i++) {
                drawerFragmentState[i] = MoreObjects.firstNonNull(savedInstanceState.getBundle(getKeyForDrawerFragmentState(i)), drawerFragmentState[i]);
            }
            drawerMenuPosition = savedInstanceState.getInt(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
        }

        // With reopenInHierarchy false, the intent's position applies only when no position was
        // restored from saved state.
        changeDrawerItemPosition(getIntent(), false);

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.d(TAG, "fragment backstack size:" + fragmentManager.getBackStackEntryCount());
            }
        });

        // The delay lets the layout settle before the drawer opens.
        if (savedInstanceState == null && getIntent().getBooleanExtra(KEY_OPEN_DRAWER_MENU, false)) {
            drawerListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }, 500L);
        }

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // API 23 and up use Context.getColor and API 21–22 use Resources.getColor; below 21 the
        // bar colours are left alone.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            window.setStatusBarColor(this.getColor(R.color.status_bar));
            window.setNavigationBarColor(this.getColor(R.color.status_bar));
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(this.getResources().getColor(R.color.status_bar));
            window.setNavigationBarColor(this.getResources().getColor(R.color.status_bar));
        }

        // Registered for the whole lifetime and removed in onDestroy, so progress events that
        // arrive while paused can still set the deferred-refresh flag.
        broadcastManager.registerReceiver(uploadNewDocumentsProgressReceiver, new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // reopenInHierarchy true applies the new intent's position even when a section is already
        // shown.
        changeDrawerItemPosition(intent, true);
    }

    private void changeDrawerItemPosition(Intent intent, boolean reopenInHierarchy) {
        // On first creation the intent picks the section. If it has no position extra, -1 is
        // passed on, selectDrawerMenuItem ignores it, and onResume then selects position 0.
        if (reopenInHierarchy || drawerMenuPosition == -1) {
            int menuPosition = intent.getIntExtra(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
            selectDrawerMenuItem(menuPosition);
            getIntent().putExtra(KEY_DRAWER_FRAGMENT_STATE_, -1);

            int position = intent.getIntExtra(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Falls back to the accounts section when nothing has been selected.
        if (drawerMenuPosition == -1) {
            selectDrawerMenuItem(0);
        }

        // The discard receiver only listens between onResume and onPause.
        broadcastManager.registerReceiver(discardUploadNewDocumentsProgressReceiver, new IntentFilter(ACTION_DISCARD_UPLOAD_NEW_DOCUMENT));

        // Read by the upload-progress receiver to choose between refreshing now and deferring.
        resumed = true;

        // Applies a refresh deferred while the activity was paused, clearing the flag first.
        if (updateNavigationDrawerOnResume) {
            updateNavigationDrawerOnResume = false;
            updateNavigationDrawer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        broadcastManager.unregisterReceiver(discardUploadNewDocumentsProgressReceiver);

        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: entered");
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DRAWER_MENU_POSITION, drawerMenuPosition);
        // The visible section's latest state must reach the array before the loop writes every
        // slot into outState.
        persistCurrentFragmentState();
        for (int i = 0; i < drawerFragmentState.length; i++) {
            outState.putBundle(getKeyForDrawerFragmentState(i), drawerFragmentState[i]);
        }
        Log.d(TAG, "onSaveInstanceState: passed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        broadcastManager.unregisterReceiver(uploadNewDocumentsProgressReceiver);
    }

    /**
     * Captures the visible fragment's state into the slot of the current position; nothing happens
     * when no position is selected or the container is empty.
     */
    private void persistCurrentFragmentState() {
        if (drawerMenuPosition != -1) {
            BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.main_content);
            if (fragment != null) {
                // In the accounts section, when version history is on top, the state is taken from
                // a FilesFragment in the manager's list (the last such one in the list) rather
                // than from the history screen.
                if (drawerMenuPosition == 0 && Objects.equal(VersionHistoryFragment.TAG, fragment.getBackStackTag())) {
                    List<Fragment> fragmentList = fragmentManager.getFragments();
                    for (Fragment nextFragment : fragmentList) {
                        if (nextFragment != null && nextFragment instanceof FilesFragment) {
                            fragment = (BaseFragment) nextFragment;
                        }
                    }
                }
                Log.d(TAG, "persistCurrentFragmentState: " + fragment.getClass());
                drawerFragmentState[drawerMenuPosition] = fragment.persistState();
            }
        }
    }

    public void selectDrawerMenuItem(int position) {
        Log.d(TAG, "selectItem: position = " + position);

        // Reselecting the current position or passing -1 changes nothing, but the drawer still
        // closes below.
        if (drawerMenuPosition != position && position != -1) {
            persistCurrentFragmentState();

            // The whole back stack is popped so the previous section's nested screens are
            // discarded; their state was captured just before.
            while (fragmentManager.popBackStackImmediate()) {
            }

            BaseFragment fragment = null;

            // position must index drawerFragmentState, or this throws
            // ArrayIndexOutOfBoundsException; of the fragments built below, only AccountsFragment
            // receives the saved bundle.
            final Bundle savedBundle = drawerFragmentState[position];

            Log.d(TAG, "selectItem saved bundle:" + savedBundle);
            switch (position) {
                case 0:
                    fragment = AccountsFragment.create(savedBundle);
                    break;
                case 1:
                    TrackersFollowAnalytics.sendEventDocuments(getApplicationContext(), R.string.ga_action_view_downloads);
                    fragment = AvailableOfflineFragment.create();
                    break;
                case 2:
                    fragment = ImportedFragment.create();
                    break;
                case MENU_SEPARATOR_POSITION:
                    break;
                case 4:
                    // When AndroidVersions.isJellyBeanMR1() holds, the dialog is shown 500 ms
                    // later, otherwise at once.
                    if (AndroidVersions.isJellyBeanMR1()) {
                        drawerListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSettingsDialog();
                            }
                        }, 500);
                    } else {
                        showSettingsDialog();
                    }
                    break;
                case 5:
                    startActivity(new Intent(this, UserGuideActivity.class));
                    break;
                case 6:
                    startActivity(new Intent(this, TermsOfUseActivity.class));
                    break;
                case 7:
                    startActivity(new Intent(this, AboutActivity.class));
                    break;
                case 8:
                    startActivity(new Intent(this, TutorialActivity.class));
                    break;
                case FAILED_TO_UPLOAD_POSITION:
                    fragment = FailedToUploadFragment.create();
                    break;
                default:
                    fragment = EmptyFragment.create();
                    toastNotImplemented.show();
                    break;
            }

            // drawerMenuPosition is updated only for positions that build a fragment. For 4–8 it
            // keeps the previous section, so choosing one of those items again is not suppressed
            // by the equality check.
            if (fragment != null) {
                fragmentManager.beginTransaction().replace(R.id.main_content, fragment, fragment.getBackStackTag()).commit();
                drawerMenuPosition = position;
            }

            drawerListView.setItemChecked(position, true);
        }

        drawerLayout.closeDrawer(drawerListView);
    }

    private BaseFragment findCurrentFragment() {
        return (BaseFragment) fragmentManager.findFragmentById(R.id.main_content);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle indicator match whether the drawer came back open
        // or closed.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.defaults, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.main_content);
        // The content fragment gets the first chance to handle back, e.g. to leave a nested
        // screen, before the activity does.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }

        super.onBackPressed();

    }

    public boolean isDrawerOpened() {
        return drawerLayout.isDrawerOpen(drawerListView);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        return (T) findViewById(id);
    }

    private final BroadcastReceiver uploadNewDocumentsProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra under "progress_state" must be present: only FAILED and DONE trigger a
            // refresh, and every other status is ignored.
            UploadService.ProgressState progressState = (UploadService.ProgressState) intent.getSerializableExtra("progress_state");
            switch (progressState.status) {
                case FAILED:
                case DONE:
                    if (resumed) {
                        updateNavigationDrawer();
                    } else {
                        updateNavigationDrawerOnResume = true;
                    }
                    break;
            }
        }
    };
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;

    private final BroadcastReceiver discardUploadNewDocumentsProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNavigationDrawer();
        }
    };

    /**
     * Set when an upload finishes or fails while paused; onResume clears it and refreshes once.
     */
    private boolean updateNavigationDrawerOnResume;

    private void updateNavigationDrawer() {
        // Rebinds every drawer row, which recounts failed uploads and shows or hides that entry.
        navigationDrawerAdapter.notifyDataSetChanged();
    }

    private void openAsset(AssetsProvider.Asset asset) {
        Intents.createOpenInChooser(MainActivity.this, AssetsProvider.getUri(asset), asset.mimeType, toast);
    }

    private void showSettingsDialog() {
        // Shown through the activity's support fragment manager; position 4 triggers it, either
        // directly or after the delay.
        SettingsDialogFragment.createAndShow(getSupportFragmentManager());
    }
}
