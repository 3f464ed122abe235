/*
 * Adds a navigation drawer to the base screen. setContentView wraps the subclass layout in a
 * drawer layout, installs the toolbar, drawer toggle and navigation listener, and keeps the
 * navigation menu. onResume shows either the signed-in or the signed-out menu items, depending on
 * whether a token is stored, and refreshes the unread badge from LocalStore. Menu selections start
 * the matching screen with CLEAR_TOP, while logout first asks for confirmation and then clears the
 * stored password, web cookies and, once the server replies, the cache. Subclasses must call
 * setContentView before onResume, because the menu helpers use navigationMenu.
 */
package ru.galralix.medonline.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.Map;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.AjaxCallback;
import app.db.LocalStore;
import util.CacheHelper;
import util.Dialogs;
import app.insurance.response.ApiClientHelper;
import app.insurance.response.ApiUrls;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.CallingDoctor.CallingDoctorActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;
import ru.galralix.medonline.activity.Notifications.NotificationsActivity;
import ru.galralix.medonline.activity.Support.SupportActivity;
import ru.galralix.medonline.activity.Tickets.TicketsActivity;

public abstract class BaseDrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    protected DrawerLayout drawerRoot;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected FloatingActionButton supportFab;
    protected Menu navigationMenu;
    protected FrameLayout contentFrame;
    /**
     * Target screen of the last drawer action. It is reset to null on each menu selection, so an
     * unmatched item starts nothing.
     */
    private Intent navigationIntent;

    /**
     * Token posted by logout. This class supplies an empty string, and subclasses can override it
     * to send another value.
     */
    protected String getAuthToken() {
        return "";
    }

    /**
     * Signed-out menu: six items that need an account are hidden and only the login item is shown.
     * showAuthorizedItems below sets each of the same seven items to the opposite value.
     */
    private void hideAuthorizedItems() {
        navigationMenu.findItem(R.id.nav_tickets).setVisible(false);
        navigationMenu.findItem(R.id.nav_cards).setVisible(false);
        navigationMenu.findItem(R.id.nav_notifications).setVisible(false);
        navigationMenu.findItem(R.id.nav_settings).setVisible(false);
        navigationMenu.findItem(R.id.nav_logout).setVisible(false);
        navigationMenu.findItem(R.id.nav_login).setVisible(true);
        navigationMenu.findItem(R.id.nav_calling_doctor).setVisible(false);
    }

    private void showAuthorizedItems() {
        navigationMenu.findItem(R.id.nav_tickets).setVisible(true);
        navigationMenu.findItem(R.id.nav_cards).setVisible(true);
        navigationMenu.findItem(R.id.nav_notifications).setVisible(true);
        navigationMenu.findItem(R.id.nav_settings).setVisible(true);
        navigationMenu.findItem(R.id.nav_logout).setVisible(true);
        navigationMenu.findItem(R.id.nav_login).setVisible(false);
        navigationMenu.findItem(R.id.nav_calling_doctor).setVisible(true);
    }

    /**
     * Positive button of the logout dialog: it logs out, stores the login screen as the navigation
     * target and closes the drawer. CloseDrawerListener, the negative button, only closes the
     * drawer.
     */
    private class LogoutListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            logout();
            navigationIntent = new Intent(activity, LoginActivity.class);
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    private class CloseDrawerListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * The context argument is not used. Cookies are removed from the process-wide CookieManager,
     * and flush writes the emptied store to disk.
     */
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The badge is the menu item's action view. For example, 3 unread shows "3", while 0 sets null
     * text so the badge is blank.
     */
    private void updateNotificationBadge() {
        int unreadCount = LocalStore.countUnread();
        TextView badgeView = (TextView) navigationMenu.findItem(R.id.nav_notifications).getActionView();
        String badgeText = (unreadCount > 0)? String.valueOf(unreadCount) : null;
        badgeView.setText(badgeText);
    }

    /**
     * The password is blanked and cookies are dropped locally right away. CacheHelper.clear runs
     * only in the callback, after the server answers the logout call, whatever status it returns.
     */
    protected void logout() {
        setStoredPassword("");

        // Чистим cookies у веб-клиента
        clearCookies(activity);

        AjaxCallback<String> callback = new AjaxCallback<String>(){
            @Override
            public void callback(String url, String responseObject, AjaxStatus response) {
                CacheHelper.clear(activity);
            }
        };
        ApiClientHelper.setupHttpClient(callback);
        // Refreshes sessionId from the stored token so the request carries the session cookie;
        // when no token is stored this also opens the login screen.
        ensureLoggedIn();
        callback.cookie("PHPSESSID", sessionId);

        String token = getAuthToken();

        Map<String, String> postParams = new HashMap<>();
        postParams.put("token", token);

        api = new AQuery(this);
        api.ajax(ApiUrls.superLogoutUrl(), postParams, String.class, callback);
    }

    /**
     * Each branch only picks the target; starting it with CLEAR_TOP and closing the drawer happen
     * once at the end. Logout returns early because the dialog listeners take over from there.
     * Returning true in every case keeps the tapped item highlighted.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        navigationIntent = null;

        if (id == R.id.nav_tickets) {
            navigationIntent = new Intent(this, TicketsActivity.class);
        } else if (id == R.id.nav_cards) {
            navigationIntent = new Intent(this, CardsActivityMainClass.class);
        } else if (id == R.id.nav_settings) {
            navigationIntent = new Intent(this, SettingsActivity.class);
        } else if (id == R.id.nav_about) {
            navigationIntent = new Intent(this, AboutActivity.class);
        } else if (id == R.id.nav_support) {
            navigationIntent = new Intent(this, SupportActivity.class);
        } else if (id == R.id.nav_calling_doctor) {
            navigationIntent = new Intent(this, CallingDoctorActivity.class);
        } else if (id == R.id.nav_notifications) {
            navigationIntent = new Intent(this, NotificationsActivity.class);
        } else if (id == R.id.nav_login) {
            // Для авторизации
            navigationIntent = new Intent(this, LoginActivity.class);
        } else if (id == R.id.nav_logout) {
            // Перед выходом из учетной записи спрашиваем подтверждение
            Dialogs.createDialog(activity, "Выход из учетной записи", "Вы действительно хотите выйти из учетной записи?", "Да",
                    new LogoutListener(), "Нет", new CloseDrawerListener(), R.style.AlertDialogTheme, true).show();
            return true;
        }

        if (navigationIntent == null) {
            return true;
        }
        // With CLEAR_TOP, an instance of the target already in the task comes to the top and
        // everything above it is finished, so repeated drawer navigation does not pile up copies.
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(navigationIntent);
        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the default back handling runs only when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu; SettingsActivity
        // overrides this to inflate its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so the menu reflects a login or logout that happened on
        // another screen.
        if (getStoredToken() == null) {
            hideAuthorizedItems();
        } else {
            showAuthorizedItems();
        }
        updateNotificationBadge();
    }

    /** The drawer and its toggle are built in setContentView; LoginActivity calls this with null. */
    protected void setupDrawer(Toolbar toolbar) {
    }

    /**
     * Replaces the normal content setup: the subclass layout is inflated into content_frame of
     * activity_drawer_base, and that drawer layout becomes the window content. Because toolbar is
     * assigned here, BaseActivity.setupToolbar does nothing afterwards.
     */
    @Override
    public void setContentView(int layoutResID) {

        drawerRoot = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_drawer_base, null);
        contentFrame = drawerRoot.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        super.setContentView(drawerRoot);

        drawerRoot.addDrawerListener(new DrawerLayout.DrawerListener() {

            private boolean canHideKeyboard = true;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Hides the keyboard once per drag. The first offset above 0 hides it and blocks
                // further calls until the drawer is fully closed again (offset 0). For example,
                // offsets 0, 0.2, 0.6 hide it only at 0.2.
                if (slideOffset == 0) canHideKeyboard = true;
                if (canHideKeyboard && slideOffset > 0) {
                    canHideKeyboard = false;
                    hideKeyboard();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Calling syncState after registering the toggle makes the toolbar icon match the drawer's
        // current open or closed state.
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The support button sits in the navigation view's first header view and opens
        // SupportActivity without CLEAR_TOP, unlike the menu items.
        View header = navigationView.getHeaderView(0);
        supportFab = (FloatingActionButton) header.findViewById(R.id.supportButton);
        supportFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                navigationIntent = new Intent(activity, SupportActivity.class);
                startActivity(navigationIntent);
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        // Assigned last; onResume and the badge update rely on it being set.
        navigationMenu = navigationView.getMenu();

    }
}
