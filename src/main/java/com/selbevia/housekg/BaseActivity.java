package com.selbevia.housekg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetCustomFragment;
import com.selbevia.housekg.common.CustomPrimaryDrawerItem;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.userprofile.UserCabinetFragment;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.sjl.foreground.Foreground;
import com.yariksoffice.lingver.Lingver;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for screens with the drawer. setContent also hosts three tab fragments under a bottom bar
 * and switches between them by hide and show. The chat badge is kept current from socket events,
 * broadcasts and a request made each time the app returns to the foreground.
 */
public class BaseActivity extends RootActivity implements BottomSheetCustomFragment.CallbackClass, Foreground.Listener, NavigationBarView.OnItemSelectedListener {

    public BottomNavigationView bottomNavigationView;
    public Drawer drawer;
    protected CustomProgressDialog progressDialog;
    protected Activity rootActivity;
    protected SecondaryDrawerItem searchItem, favoritesItem, postAdItem, buildersItem, buildingsItem, priceStatsItem,
            settingsItem, helpItem, companiesItem, adsItem, magazineItem;
    public CustomPrimaryDrawerItem urgentAdsItem;
    private Drawable menuDrawable;
    public TextView toolbar_txt;
    private Fragment active;
    private Foreground.Binding listenerBinding;
    public ImageView arrow_down_img;
    public final Fragment adsListFragment = AdsListFragment.newInstance(1, "search", null, null, -1);
    public final Fragment favoritesFragment = FavoritesListFragment.newInstance(null);
    public final Fragment userCabinetFragment = UserCabinetFragment.newInstance(0);
    public FragmentManager fragmentManager = getSupportFragmentManager();
    public SegmentedGroup adViewTypeSegmentGroup;
    private BottomSheetCustomFragment rootBottomSheetCustomFragment;
    private Socket socket;
    private boolean isBadgeRequestInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.setActiveMapProvider();

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        rootActivity = this;

        menuDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_menu).color(Color.WHITE).sizeDp(18);
        // Done in onCreate, before the content setters register this activity with Foreground.
        Foreground.init(getApplication());

        socketInit();

        // Matches setContent, where the ads list is the only fragment added visible.
        active = adsListFragment;
    }

    /**
     * Handlers are attached, and connect() is called, only while the socket is not active. While
     * it stays active, a repeated call does nothing, so the handlers are not attached twice. A
     * null socket is ignored.
     */
    public void socketInit() {

        socket = app.getSocket();
        if (socket != null) {
            if (!socket.isActive()) {
                socket.on(Socket.EVENT_CONNECT, onConnect);
                socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
                socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
                socket.on("private message", onNewMessage);

                socket.on("messages count", onMessagesCount);
                socket.connect();
            }
        }
    }

    /**
     * Shows a tab fragment and syncs the toolbar title, the analytics screen name, the drawer
     * selection and the bottom bar. For menuIndex 0, the title becomes the "name" of the region
     * JSON stored under "region_id". If that JSON does not parse, the passed title is kept.
     */
    public void openFragment(String title, Fragment fragment, int menuIndex, SecondaryDrawerItem item) {

        if (menuIndex == 0) {
            try {
                JSONObject regionObj = new JSONObject(app.getStringFromPref("region_id"));
                title = regionObj.getString("name");
            } catch (JSONException e) {
            }

            arrow_down_img.setVisibility(View.VISIBLE);
        } else {
            arrow_down_img.setVisibility(View.GONE);
        }

        toolbar_txt.setText(title);
        mFirebaseAnalytics.setCurrentScreen(this, title, null);
        // false selects the drawer item without running the drawer's click listener again. That
        // avoids a second openFragment for the same tap.
        drawer.setSelection(item, false);
        setFragment(fragment, menuIndex);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Returning false keeps the bottom bar from marking the tapped item as selected.
        // setFragment checks the right item itself, so items that open another screen or the login
        // page never stay highlighted.
        setMenuItem(item.getItemId());
        return false;
    }

    public void setMenuItem(int itemId) {

        switch (itemId) {
            case R.id.main_item:
                // Tapping the main tab again while it is selected scrolls the list to the top
                // instead of reopening it.
                if (bottomNavigationView.getSelectedItemId() == R.id.main_item) {
                    ((AdsListFragment) adsListFragment).scrollToTop();
                } else {
                    String title = getResources().getString(R.string.bottom_menu_main);
                    openFragment(title, adsListFragment, 0, adsItem);
                }

                break;

            case R.id.favorites_item:
                String favTitle = getResources().getString(R.string.favorites);
                openFragment(favTitle, favoritesFragment, 1, favoritesItem);
                break;

            case R.id.postad_item: {
                postaAdWizard();

            }
            break;
            case R.id.notifications_item:
                if (SharedData.isLoggedIn) {
                    Intent notificationIntent = new Intent(BaseActivity.this, ChatActivity.class);
                    startActivity(notificationIntent);
                } else {
                    Utilities.openLoginPage(BaseActivity.this);
                }
                break;

            case R.id.personal_cabinet_item:

                if (SharedData.isLoggedIn) {
                    String profileTitle = getResources().getString(R.string.personal_cabinet);
                    openFragment(profileTitle, userCabinetFragment, 4, app.profileItem);
                } else {
                    Utilities.openLoginPage(this);
                }
                break;
        }
    }

    /**
     * A fragment already in the manager is shown by hiding the current one. One not yet added is
     * added to frame_layout instead. Either way it becomes the new active fragment.
     */
    public void setFragment(Fragment frag, int menuIndex) {

        frag = resolveTab(frag);
        if (frag.isAdded()) {
            fragmentManager.beginTransaction().hide(resolveTab(active)).show(frag).commit();
        } else {
            fragmentManager.beginTransaction().add(R.id.frame_layout, frag).commit();
        }

        // The item is checked here by hand because onNavigationItemSelected returns false.
        // menuIndex must be a valid position in the bottom menu; the personal cabinet uses 4.
        bottomNavigationView.getMenu().getItem(menuIndex).setChecked(true);
        active = frag;
    }

    private Fragment resolveTab(Fragment frag) {
        String tag = frag == adsListFragment ? "adsListFragment" : frag == favoritesFragment ? "favoritesFragment"
                : frag == userCabinetFragment ? "usercabinetFragment" : null;
        Fragment restored = tag != null ? fragmentManager.findFragmentByTag(tag) : null;
        return restored != null ? restored : frag;
    }

    public void setContent() {

        super.setContentView(R.layout.base_drawer_layout);

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        bottomNavigationView.setOnItemSelectedListener(this);
        bottomNavigationView.setVisibility(View.VISIBLE);
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        // The badge view is placed inside the notifications item. Its text view is kept on app for
        // updateBadge and stays hidden until a non-empty count arrives.
        BottomNavigationItemView itemView = bottomNavigationView.findViewById(R.id.notifications_item);
        View badge = LayoutInflater.from(this).inflate(R.layout.notification_badge, bottomNavigationView, false);
        itemView.addView(badge);
        app.badgeCount_txt = (TextView) badge.findViewById(R.id.title_txt);
        app.badgeCount_txt.setVisibility(View.GONE);

        // instanceof is also false for null, so each tab fragment is added only when no fragment
        // with its tag exists yet. After the activity is recreated, the restored instances are
        // therefore not added a second time.
        if (!(fragmentManager.findFragmentByTag("usercabinetFragment") instanceof UserCabinetFragment)) {

            fragmentManager.beginTransaction().add(R.id.frame_layout, userCabinetFragment, "usercabinetFragment").hide(userCabinetFragment).commit();
        }

        if (!(fragmentManager.findFragmentByTag("favoritesFragment") instanceof FavoritesListFragment)) {

            fragmentManager.beginTransaction().add(R.id.frame_layout, favoritesFragment, "favoritesFragment").hide(favoritesFragment).commit();
        }

        if (!(fragmentManager.findFragmentByTag("adsListFragment") instanceof AdsListFragment)) {

            // Only the ads list is added visible. The cabinet and favorites fragments above are
            // added hidden, which matches the initial value of active set in onCreate.
            fragmentManager.beginTransaction().add(R.id.frame_layout, adsListFragment, "adsListFragment").commit();
        }

        // While any entry is on the back stack, the top entry's name picks the toolbar title and
        // icon, and the bottom bar is hidden. Once the stack is empty, the title follows the
        // selected tab, the navigation icon opens the drawer again and favorites are refreshed.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    String frName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

                    // A non-null name is checked before equals. Unnamed entries fall to the plain
                    // back-button branch.
                    if (frName != null && frName.equals("searchFragmentForm")) {
                        setTitle(getResources().getString(R.string.search));
                        setCloseDrawable();
                        toolbar_txt.setText(getResources().getString(R.string.search));
                        arrow_down_img.setVisibility(View.GONE);
                    } else if (frName != null && frName.equals("adsResultFragment")) {
                        setBackButton();
                        setTitle(getResources().getString(R.string.search_results));
                        toolbar_txt.setText(getResources().getString(R.string.search_results));
                        arrow_down_img.setVisibility(View.GONE);
                    } else {
                        setBackButton();
                    }

                    bottomNavigationView.setVisibility(View.GONE);
                    // The navigation click handler is replaced on every change, so it always
                    // matches the back or drawer state set just above.
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });

                } else {

                    switch (bottomNavigationView.getSelectedItemId()) {
                        case R.id.favorites_item:
                            setTitle(getResources().getString(R.string.favorites));
                            break;
                        case R.id.main_item:
                            setTitle(getResources().getString(R.string.ads));
                            break;
                        case R.id.notifications_item:
                            setTitle(getResources().getString(R.string.chats));
                            break;
                        case R.id.personal_cabinet_item:
                            setTitle(getResources().getString(R.string.personal_cabinet));
                            break;
                    }
                    setMenuButton();
                    bottomNavigationView.setVisibility(View.VISIBLE);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawer.openDrawer();
                        }
                    });
                    FavoritesListFragment favFragment = (FavoritesListFragment) fragmentManager.findFragmentByTag("favoritesFragment");
                    if (favFragment != null) {
                        favFragment.refreshView();
                    }
                }
            }
        });

        // initDrawer assigns toolbar, so toolbar_txt and arrow_down_img can only be looked up
        // after it has run.
        initDrawer();

        toolbar_txt = (TextView) toolbar.findViewById(R.id.toolbar_txt);
        arrow_down_img = (ImageView) toolbar.findViewById(R.id.arrow_down_img);
    }

    /**
     * A layout without a drawer. initDrawer is not called here, and the toolbar's back arrow goes
     * through onBackPressed.
     */
    public void setFragmentViewWithBackButton() {

        super.setContentView(R.layout.drawer_layout);
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Every layout passed here is inflated into the content_frame stub of drawer_layout, and the
     * drawer is then built around it.
     */
    @Override
    public void setContentView(final int layoutResID) {

        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        initDrawer();
    }

    /**
     * This variant registers no Foreground listener and builds no drawer, so no badge refresh runs
     * on return to the foreground.
     */
    @Override
    public void setContentViewWithNoToolbar(final int layoutResID) {

        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
    }

    @Override
    public void setContentViewWithBackButton(final int layoutResID) {

        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        // findViewById returns null when the inflated layout has no adViewTypeSegmentGroup.
        adViewTypeSegmentGroup = (SegmentedGroup) findViewById(R.id.adViewTypeSegmentGroup);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setMenuButton() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(menuDrawable);
    }

    /**
     * closeDrawable is an inherited field and is used unchanged.
     */
    public void setCloseButton() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }

    public void setCloseDrawable() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }

    /**
     * Builds the account header and the drawer and stores them, with the profile and notification
     * items, on app. That is how updateBadge and updateLoginMenuItem reach them later.
     */
    private void initDrawer() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An empty placeholder profile. updateLoginMenuItem fills in its name, second line and
        // icon.
        app.profile = new ProfileDrawerItem().withName("")
                .withEmail("")
                .withIcon(GoogleMaterial.Icon.gmd_account_circle)
                .withIdentifier(100);

        app.headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withSelectionListEnabledForSingleProfile(false)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        if (SharedData.isLoggedIn) {
                            String profileTitle = getResources().getString(R.string.personal_cabinet);
                            openFragment(profileTitle, userCabinetFragment, 4, app.profileItem);
                            if (adViewTypeSegmentGroup != null) {
                                adViewTypeSegmentGroup.setVisibility(View.GONE);
                            }
                        } else {
                            Utilities.openLoginPage(BaseActivity.this);
                        }
                        // The drawer is closed here because opening the cabinet does not close it.
                        if (drawer != null && drawer.isDrawerOpen()) {
                            drawer.closeDrawer();
                        }
                        // false leaves the header click unconsumed.
                        return false;
                    }
                })
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    @Override
                    public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                        if (SharedData.isLoggedIn) {
                            String profileTitle = getResources().getString(R.string.personal_cabinet);
                            openFragment(profileTitle, userCabinetFragment, 4, app.profileItem);
                            if (adViewTypeSegmentGroup != null) {
                                adViewTypeSegmentGroup.setVisibility(View.GONE);
                            }
                        } else {
                            Utilities.openLoginPage(BaseActivity.this);
                        }
                        return false;
                    }

                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                        return false;
                    }
                })
                .addProfiles(app.profile)
                .build();

        adsItem = new SecondaryDrawerItem()
                .withName(R.string.ads)
                .withIcon(GoogleMaterial.Icon.gmd_dashboard)
                .withIdentifier(8)
                .withSelectable(true);

        urgentAdsItem = (CustomPrimaryDrawerItem) new CustomPrimaryDrawerItem().withTextColor(Color.rgb(255, 153, 2))
                .withSelectedTextColor(Color.rgb(255, 153, 2))
                .withIconColor(Color.rgb(255, 153, 2))
                .withSelectedIconColor(Color.rgb(255, 153, 2))
                .withName(R.string.urgent_ads)
                .withIdentifier(9)
                .withSelectable(false)
                .withIcon(R.drawable.menu_urgent);

        searchItem = new SecondaryDrawerItem()
                .withName(R.string.search)
                .withIcon(R.drawable.menu_search)
                .withIdentifier(1)
                .withSelectable(false);

        favoritesItem = new SecondaryDrawerItem()
                .withName(R.string.favorites)
                .withIcon(R.drawable.menu_favorites)
                .withIdentifier(2)
                .withSelectable(true);

        companiesItem = new SecondaryDrawerItem()
                .withName(R.string.companies)
                .withIcon(R.drawable.menu_companies)
                .withIdentifier(12)
                .withSelectable(false);

        buildingsItem = new SecondaryDrawerItem()
                .withName(R.string.buildings)
                .withIcon(R.drawable.menu_buildings)
                .withIdentifier(10)
                .withSelectable(false);

        buildersItem = new SecondaryDrawerItem()
                .withName(R.string.builders)
                .withIcon(R.drawable.menu_builders)
                .withIdentifier(11)
                .withSelectable(false);

        priceStatsItem = new SecondaryDrawerItem()
                .withName(R.string.price_stats)
                .withIdentifier(13)
                .withIcon(R.drawable.menu_analytics)
                .withSelectable(false);

        postAdItem = new SecondaryDrawerItem()
                .withName(R.string.post_ad)
                .withIcon(R.drawable.menu_post_ad)
                .withIdentifier(3)
                .withSelectable(false);

        app.notificationsItem = new SecondaryDrawerItem()
                .withName(R.string.chats)
                .withIcon(R.drawable.menu_chats)
                .withIdentifier(4)
                .withSelectable(false);

        app.profileItem = new SecondaryDrawerItem()
                .withName("")
                .withIcon(R.drawable.menu_account)
                .withIdentifier(5);

        settingsItem = new SecondaryDrawerItem()
                .withName(R.string.settings)
                .withIcon(R.drawable.menu_about)
                .withIdentifier(6)
                .withSelectable(false);

        helpItem = new SecondaryDrawerItem()
                .withName(R.string.help)
                .withIcon(R.drawable.menu_about)
                .withIdentifier(7)
                .withSelectable(false);
        magazineItem = new SecondaryDrawerItem()
                .withName(R.string.magazine)
                .withIdentifier(14)
                .withIcon(R.drawable.menu_magazine)
                .withSelectable(false);

        // Stable ids depend on every drawer item having a distinct identifier, and the click
        // listener below dispatches on those same identifiers. The two must be changed together.
        drawer = new DrawerBuilder().withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withItemAnimator(new AlphaCrossFadeAnimator())
                .withAccountHeader(app.headerResult)
                .addDrawerItems(
                        adsItem,
                        searchItem,
                        urgentAdsItem,
                        postAdItem,
                        companiesItem,
                        buildingsItem,
                        buildersItem,
                        priceStatsItem,
                        magazineItem,
                        app.profileItem,
                        favoritesItem,
                        app.notificationsItem,
                        helpItem
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        if (drawerItem != null) {
                            Intent intent = null;
                            if (drawerItem.getIdentifier() == 8) {

                                String title = getResources().getString(R.string.bottom_menu_main);
                                openFragment(title, adsListFragment, 0, adsItem);

                            } else if (drawerItem.getIdentifier() == 1) {

                                intent = new Intent(BaseActivity.this, SearchAdsActivity.class);

                            } else if (drawerItem.getIdentifier() == 2) {
                                String fTitle = getResources().getString(R.string.favorites);
                                openFragment(fTitle, favoritesFragment, 1, favoritesItem);

                            } else if (drawerItem.getIdentifier() == 3) {
                                postaAdWizard();

                            } else if (drawerItem.getIdentifier() == 4) {
                                // When logged out, the login page opens and no chat intent is
                                // built.
                                if (SharedData.isLoggedIn) {
                                    intent = new Intent(BaseActivity.this, ChatActivity.class);
                                } else {
                                    Utilities.openLoginPage(BaseActivity.this);
                                    return false;
                                }
                            } else if (drawerItem.getIdentifier() == 5) {
                                if (SharedData.isLoggedIn) {
                                    String profileTitle = getResources().getString(R.string.personal_cabinet);
                                    openFragment(profileTitle, userCabinetFragment, 4, app.profileItem);
                                } else {
                                    Utilities.openLoginPage(BaseActivity.this);
                                }
                                return false;
                            } else if (drawerItem.getIdentifier() == 7) {

                                intent = new Intent(BaseActivity.this, SettingsActivity.class);
                            } else if (drawerItem.getIdentifier() == 9) {

                                intent = new Intent(BaseActivity.this, UrgentAdsActivity.class);
                                // The drawer passes isBack as true to this screen.
                                intent.putExtra("isBack", true);

                            } else if (drawerItem.getIdentifier() == 10) {

                                Utilities.openBuildingsPage(BaseActivity.this, true);

                            } else if (drawerItem.getIdentifier() == 11) {

                                Utilities.openBuildersPage(BaseActivity.this, true);

                            } else if (drawerItem.getIdentifier() == 12) {

                                Utilities.openCompaniesPage(BaseActivity.this, true);

                            } else if (drawerItem.getIdentifier() == 13) {

                                intent = new Intent(BaseActivity.this, PriceStatsActivity.class);

                            } else if (drawerItem.getIdentifier() == 14) {

                                intent = new Intent(BaseActivity.this, MagazineActivity.class);
                                intent.putExtra("isBack", true);
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return false;
                    }
                })
                .withShowDrawerOnFirstLaunch(false)
                .build();

        app.drawer = drawer;

        // Only the logged-out header is filled in here.
        if (!SharedData.isLoggedIn) {
            updateLoginMenuItem();
        }
    }

    /**
     * An open drawer is closed first. Otherwise the toolbar title is restored for the entry about
     * to be popped before super pops it. Leaving the search form shows the region name again.
     * Leaving results shows favorites when that tab is selected, and the region name otherwise.
     */
    @Override
    public void onBackPressed() {

        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {

            String frName = null;
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                frName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            }
            if (frName != null && frName.equals("searchFragmentForm")) {
                try {
                    JSONObject regionObj = new JSONObject(app.getStringFromPref("region_id"));
                    toolbar_txt.setText(regionObj.getString("name"));
                    arrow_down_img.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                }
            } else if (frName != null && frName.equals("adsResultFragment")) {
                try {

                    if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                        String favTitle = getResources().getString(R.string.favorites);
                        toolbar_txt.setText(favTitle);
                        arrow_down_img.setVisibility(View.GONE);
                    } else {

                        JSONObject regionObj = new JSONObject(app.getStringFromPref("region_id"));
                        toolbar_txt.setText(regionObj.getString("name"));
                        arrow_down_img.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                }
            }

            super.onBackPressed();
        }
    }

    /**
     * Starts a two-step picker: ad type first, then category. The entries follow the insertion
     * order of the LinkedHashMap returned by getMapData. A logged-out user is sent to the login
     * page.
     */
    public void postaAdWizard() {

        if (SharedData.isLoggedIn) {

            LinkedHashMap<String, JSONObject> katMap = app.getMapData("type");
            JSONArray katMapArr = new JSONArray(katMap.values());
            ItemObj itemObj = new ItemObj(getResources().getString(R.string.type_ad), "", 0, "type", false, false, -1);

            rootBottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, katMapArr, BaseActivity.this);
            rootBottomSheetCustomFragment.setCallback(BaseActivity.this);
            rootBottomSheetCustomFragment.show(getSupportFragmentManager(), rootBottomSheetCustomFragment.getTag());

        } else {
            Utilities.openLoginPage(this);
        }
    }

    /**
     * The same sheet instance is reused for both steps. The chosen type id is carried in dataStr
     * to the category step. For example, type "2" followed by category 5 starts PostAdActivity
     * with type_id 2 and category_id 5. A JSONException ends the flow without opening anything.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj item, int idx, JSONObject dataObject) {

        if (rootBottomSheetCustomFragment != null) {
            rootBottomSheetCustomFragment.dismiss();
        }

        try {
            if (item.key == "type") {
                LinkedHashMap<String, JSONObject> katMap = app.getMapData("category");
                JSONArray katMapArr = new JSONArray(katMap.values());
                ItemObj itemObj = new ItemObj(getResources().getString(R.string.type_ad_category), "", 0, "category", false, false, -1);
                itemObj.dataStr = dataObject.getString("id");

                rootBottomSheetCustomFragment.setData(katMapArr, itemObj);
                rootBottomSheetCustomFragment.show(getSupportFragmentManager(), rootBottomSheetCustomFragment.getTag());

            } else if (item.key == "category") {
                int typeId = Integer.valueOf(item.dataStr).intValue();
                int categoryId = dataObject.getInt("id");

                Intent intent = new Intent(this, PostAdActivity.class);
                intent.putExtra("type_id", typeId);
                intent.putExtra("category_id", categoryId);
                startActivity(intent);
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Expects {"outcome":"success","data":{"badge":n}}. The count is stored under "badgeCount" so
     * that onResume can show it without a request. For example, badge 3 is saved as 3 and
     * displayed as "3".
     */
    private void getBadge() {

        // At most one badge request is in flight. Every response and failure callback clears the
        // flag. If one were missed, no further badge refresh would ever be sent.
        if (isBadgeRequestInProgress) {
            return;
        }
        isBadgeRequestInProgress = true;

        ApiRestClient.getAuth("/self/badge", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                        int dataObj = response.getJSONObject("data").getInt("badge");
                        app.saveIntToPref("badgeCount", dataObj);
                        updateBadge(String.valueOf(dataObj));
                    }
                } catch (JSONException e) {
                }

                isBadgeRequestInProgress = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res,
                                  Throwable t) {
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject error) {
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFinish() {
                isBadgeRequestInProgress = false;
            }
        });
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks are moved to the UI thread because updateBadge touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject data = (JSONObject) args[0];
                    try {
                        String userId = app.getUserId_2();
                        // The badge changes only when messagesCount is present and non-null and
                        // the message's "to" field equals the current user id. Messages for other
                        // ids are ignored.
                        if (data.has("messagesCount") && !data.isNull("messagesCount") && userId.equals(data.getString("to"))) {

                            int count = data.getInt("messagesCount");
                            app.saveIntToPref("badgeCount", count);
                            updateBadge(String.valueOf(count));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onMessagesCount = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // args[0] must be an Integer. Any other type fails this cast.
                    int count = (int) (args[0]);
                    app.saveIntToPref("badgeCount", count);
                    updateBadge(String.valueOf(count));
                }
            });
        }
    };

    /**
     * myReceiver is registered here and unregistered in onPause, so each resume must pair with
     * exactly one pause. When the user is logged out, the badge text is empty, and updateBadge
     * then also cancels all shown notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver, new IntentFilter("FIREBASE_PN"));

        // The stored language "kg" is passed to Lingver as "ky". Every other code is passed
        // through unchanged.
        String langCode = (SharedData.language.equals("kg") ? "ky" : SharedData.language);
        Lingver.getInstance().setLocale(this, langCode);

        if (app != null) {
            String badgeCount = SharedData.isLoggedIn ? String.valueOf(app.getIntFromPref("badgeCount")) : "";

            updateBadge(badgeCount);
        }
    }

    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "badgeCount" yields 0, which hides the badge.
            int badgeCount = intent.getIntExtra("badgeCount", 0);
            updateBadge(String.valueOf(badgeCount));
        }
    };

    /**
     * cancelAll removes every notification this app is showing. It runs only on API 23 and above;
     * on older versions nothing is cleared.
     */
    private void resetBadgeCounterOfPushMessages() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    /**
     * _badgeCount must not be null. "0" and "" both hide the badge. Any other text is shown in the
     * drawer item and in the bottom-bar badge. Both targets are skipped when they have not been
     * created yet.
     */
    public void updateBadge(String _badgeCount) {

        // a zero count is shown as no badge
        if (_badgeCount.equals("0")) {
            _badgeCount = "";
        }

        if (app.notificationsItem != null && app.drawer != null) {
            // The badge circle is colored only when Utilities.isValidBadge accepts the text.
            // Otherwise the badge background is transparent.
            int bgColor = Utilities.isValidBadge(_badgeCount) ? R.color.badgeCircle : R.color.transparent;
            app.notificationsItem.withBadge(_badgeCount)
                    .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(bgColor));
            app.drawer.updateItem(app.notificationsItem);

            // An empty count, which also covers "0", clears this app's shown notifications along
            // with the badge.
            if (_badgeCount.isEmpty()) {

                resetBadgeCounterOfPushMessages();
            }
        }

        if (app.badgeCount_txt != null) {
            if (_badgeCount.isEmpty()) {
                app.badgeCount_txt.setVisibility(View.GONE);
            } else {
                app.badgeCount_txt.setVisibility(View.VISIBLE);
                app.badgeCount_txt.setText(_badgeCount);
            }
        }
    }

    /**
     * Needs app.profile, app.profileItem, app.drawer and app.headerResult to have been built by
     * initDrawer. The header's second line shows the first phone, or the email when the phones
     * array is empty. A missing key leaves the values assigned before the failure.
     */
    public void updateLoginMenuItem() {

        String profName = "";
        String profEmail = "";
        String profLogin = getResources().getString(R.string.login_registration);

        if (SharedData.isLoggedIn) {

            profLogin = getResources().getString(R.string.personal_cabinet);

            try {
                // With no saved self info, the name and second line stay empty.
                if (app.getStringFromPref("selfInfoData") == null) {
                    profEmail = "";
                    profName = "";

                } else {
                    JSONObject dObj = new JSONObject(app.getStringFromPref("selfInfoData"));
                    profName = dObj.getString("name");

                    JSONArray phoneArr = dObj.getJSONArray("phones");
                    if (phoneArr.length() > 0) {
                        profEmail = phoneArr.getString(0);
                    } else {
                        profEmail = dObj.getString("email");
                    }
                }
            } catch (JSONException e) {
            }

            Bitmap bitmap = app.getProfileImage();
            if (bitmap != null) {
                app.profile.withIcon(bitmap);

            } else {
                app.profile.withIcon(R.drawable.account_avatar_ic);
            }
        } else {

            profName = getResources().getString(R.string.login_registration);
            app.profile.withIcon(R.drawable.account_avatar_ic);
        }
        app.profile.withName(profName);
        app.profile.withEmail(profEmail);

        app.profileItem.withName(profLogin);
        app.drawer.updateItem(app.profileItem);

        app.headerResult.updateProfile(app.profile);
    }

    /**
     * Only a logged-in user has a badge to fetch.
     */
    @Override
    public void onBecameForeground() {

        if (SharedData.isLoggedIn) {

            getBadge();
        }
    }

    @Override
    public void onBecameBackground() {
    }

    /**
     * Reapplies the app language through Lingver after any configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String langCode = (SharedData.language.equals("kg") ? "ky" : SharedData.language);
        Lingver.getInstance().setLocale(this, langCode);
    }

    @Override
    public void onDestroy() {
        if (listenerBinding != null) {
            listenerBinding.unbind();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }
}
