/*
 * Shows the locally stored notifications in a multi-choice list and keeps them in step with the
 * server. onCreate loads the account from the "UserInfoFile" preferences, opens the store, builds
 * the list and registers the broadcast receiver. After every change the list is rebuilt through
 * refreshList. Syncs go through startSync, which does nothing until the menu exists or while the
 * syncing flag is set. The selectedIds set is handed to each list adapter and also read by the
 * menu code, so row checkboxes and Select All work on the same selection.
 */
package com.drabevan.app.notifymyandroid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drabevan.app.notifymyandroid.billing.BillingHelper;
import com.drabevan.app.notifymyandroid.billing.BillingResult;
import com.drabevan.app.notifymyandroid.billing.ConsumeFinishedCallback;
import com.drabevan.app.notifymyandroid.billing.PurchasedItem;
import com.google.analytics.tracking.android.bp;

import java.util.HashSet;

/**
 * The notification list. Syncs with the server when shown with a stale "synced" time and on the
 * RUN_SYNC broadcast, refreshes on NEW_NOTIFICATION, and offers selection, delete, settings, log
 * out and the upgrade banner.
 */
public class ViewNotifications extends SherlockActivity {

  /**
   * Menu item ids; the tests click by these, so 2 is Select All, 3 Delete and 5 Log out.
   */
  private static final int MENU_REFRESH = 1;
  private static final int MENU_SELECT_ALL = 2;
  private static final int MENU_DELETE = 3;
  private static final int MENU_SETTINGS = 4;
  private static final int MENU_LOGOUT = 5;

  // Set while a sync or delete runs, so only one runs at a time.
  boolean syncing;
  /**
   * Holds NotificationId values of checked rows; the same set object is passed to every new list
   * adapter.
   */
  HashSet selectedIds;
  String username;
  String password;
  int license;
  SharedPreferences prefs;
  NotificationDbAdapter store;
  bp analytics;
  MenuItem refreshItem;
  MenuItem deleteItem;
  MenuItem selectAllItem;
  View progressView;
  Context context;
  /**
   * A one-element array passed as the varargs argument of the stats and upgrade tasks' execute
   * calls.
   */
  Context[] contextHolder;
  ProgressDialog progressDialog;
  String premiumProductId;
  View bottomImage;
  BillingHelper billingHelper;
  PurchaseListener purchaseListener;
  ConsumeFinishedCallback consumeListener;

  private ListView listView;
  private DeleteController deleteController;
  private long shownAt;

  /**
   * RUN_SYNC starts a sync; the only other action in the filter, NEW_NOTIFICATION, just rebuilds
   * the list from the local store.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      if ("com.drabevan.app.notifymyandroid.RUN_SYNC".equals(intent.getAction())) {
        startSync();
      } else {
        refreshList();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("Notify My Android");
    setContentView(R.layout.notifications);

    context = this;
    contextHolder = new Context[] {this};
    com.google.analytics.tracking.android.p.a().a(context);
    analytics = com.google.analytics.tracking.android.p.b();

    prefs = getSharedPreferences("UserInfoFile", 0);
    username = prefs.getString("username", null);
    password = prefs.getString("password", null);
    license = prefs.getInt("license", 0);
    store = new NotificationDbAdapter(this).open();
    selectedIds = new HashSet();
    premiumProductId = "premium";
    deleteController = new DeleteController(this);

    // The dialog used during purchase verification; it cannot be cancelled by back or an outside
    // touch, so it stays until PurchaseVerificationRunnable dismisses it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    ProgressBar progressBar = new ProgressBar(this);
    progressBar.setIndeterminate(true);
    progressView = progressBar;

    listView = (ListView) findViewById(R.id.notificationList);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setEmptyView(findViewById(R.id.emptyView));

    bottomImage = findViewById(R.id.upgradeBanner);
    bottomImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new UpgradeTask(ViewNotifications.this, username).execute(contextHolder);
      }
    });
    // A license of 0 shows the upgrade banner and any other value hides it, the same rule
    // setLicenseLevel applies later.
    if (license == 0) {
      showTrialButton();
    } else {
      bottomImage.setVisibility(View.GONE);
    }

    billingHelper = new BillingHelper();
    purchaseListener = new PurchaseListener(this);
    consumeListener = new ConsumeFinishedCallback() {
      public void onConsumeFinished(PurchasedItem purchase, BillingResult result) {
        Log.d("NMA_ViewNotifications", "Consumed: " + result);
      }
    };

    IntentFilter filter = new IntentFilter("com.drabevan.app.notifymyandroid.RUN_SYNC");
    filter.addAction("com.drabevan.app.notifymyandroid.NEW_NOTIFICATION");
    registerReceiver(receiver, filter);

    // Sets the first adapter; the stats task below reads the row count from it, and getAdapter
    // would still be null without this call.
    refreshList();

    // registration check, then usage stats
    startService(new Intent(this, NMAStartupSvc.class));
    new StatsTask(this, username, listView.getAdapter().getCount(), System.currentTimeMillis())
        .execute(contextHolder);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Marks the start of the visible period that onPause reports.
    shownAt = System.currentTimeMillis();
    syncIfStale();
  }

  @Override
  protected void onPause() {
    super.onPause();
    long now = System.currentTimeMillis();
    // Reports when the screen was shown and for how long, e.g. resumed at 1000 ms and paused at
    // 6000 ms gives 5000.
    new CountStatsTask(this, username, shownAt, now - shownAt).execute(contextHolder);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Balances registerReceiver from onCreate; the store opened there is closed here too.
    unregisterReceiver(receiver);
    store.close();
    billingHelper = null;
  }

  @Override
  protected void onStart() {
    super.onStart();
    com.google.analytics.tracking.android.p.a().a(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    com.google.analytics.tracking.android.p.a().b(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    refreshItem = menu.add(0, MENU_REFRESH, 0, "Refresh").setIcon(android.R.drawable.ic_popup_sync);
    refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    selectAllItem = menu.add(0, MENU_SELECT_ALL, 1, "Select All")
        .setIcon(R.drawable.ic_menu_selectitems_all_holo_dark);
    selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    deleteItem = menu.add(0, MENU_DELETE, 2, "Delete").setIcon(android.R.drawable.ic_menu_delete);
    deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    menu.add(0, MENU_SETTINGS, 3, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(0, MENU_LOGOUT, 4, "Log out");
    // The menu items only exist from this point, so the selection state, and an adapter that holds
    // those items, can only be set up now.
    updateSelectionItems();
    refreshList();
    // The sync's progress view goes on the refresh item, so the first sync waits for the menu.
    syncIfStale();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_REFRESH:
        startSync();
        return true;
      case MENU_SELECT_ALL:
        if (selectedIds.isEmpty()) {
          // With nothing selected, every id in the local store is added; with anything selected,
          // the whole selection is cleared instead.
          Cursor ids = store.getAllRealIds();
          while (ids.moveToNext()) {
            selectedIds.add(new NotificationId(ids.getInt(0)));
          }
          ids.close();
        } else {
          selectedIds.clear();
        }
        updateSelectionItems();
        refreshList();
        return true;
      case MENU_DELETE:
        deleteController.startDelete();
        return true;
      case MENU_SETTINGS:
        startActivity(new Intent(this, PreferencesActivity.class));
        return true;
      case MENU_LOGOUT:
        logout();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // Same switch as SelectionChangeListener: Deselect All and Delete while anything is selected.
  final void updateSelectionItems() {
    // Delete is enabled and Select All turns into Deselect All exactly while the set is non-empty.
    // This needs the menu items, so it must run after onCreateOptionsMenu.
    boolean any = selectedIds.size() > 0;
    deleteItem.setEnabled(any);
    selectAllItem.setTitle(any ? "Deselect All" : "Select All");
    selectAllItem.setIcon(any ? R.drawable.ic_menu_selectitems_none_holo_dark
        : R.drawable.ic_menu_selectitems_all_holo_dark);
  }

  private void syncIfStale() {
    // "synced" holds the time the list counts as fresh until. A missing value reads as 0 and
    // always triggers a sync, while a value one minute ahead skips it.
    if (prefs.getLong("synced", 0) < System.currentTimeMillis()) {
      startSync();
    }
  }

  private void startSync() {
    // refreshItem stays null until onCreateOptionsMenu runs, so earlier calls, including those
    // from the receiver, do nothing.
    if (!syncing && refreshItem != null) {
      new SyncTask(this, (byte) 0).execute();
    }
  }

  final void refreshList() {
    // The adapter keeps its cursor, so each refresh makes a new one; the activity closes them.
    Cursor cursor = store.queryAll();
    // The activity takes over this cursor's lifecycle. On the call from onCreate the menu items
    // handed to the adapter are still null; onCreateOptionsMenu rebuilds the list once they exist.
    startManagingCursor(cursor);
    listView.setAdapter(new NotificationCursorAdapter(this, cursor,
        new String[] {"app"}, new int[] {R.id.titleView}, selectedIds, selectAllItem, deleteItem));
  }

  final void setLicenseLevel(int level) {
    license = level;
    prefs.edit().putInt("license", level).apply();
    if (level == 0) {
      showTrialButton();
    } else {
      bottomImage.setVisibility(View.GONE);
    }
  }

  final void showTrialButton() {
    bottomImage.setVisibility(View.VISIBLE);
    bottomImage.setClickable(true);
  }

  final void showAlert(String message) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Dismiss", null).show();
  }

  /**
   * Cancels the status-bar notification with id 0, the id PushTest reads back after a push.
   */
  final void cancelNotification() {
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
  }

  // A sync brings the account's license level with it.
  final void refreshAccountStatus() {
    startSync();
  }

  final void logout() {
    // Removing "synced" as well makes the list sync at once after the next login.
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("username");
    editor.remove("password");
    editor.remove("authenticated");
    editor.remove("license");
    editor.remove("synced");
    editor.commit();
    // Deletes every local notification, so the next account starts with an empty list.
    store.deleteAll();
    startActivity(new Intent(this, NotifyMyAndroid.class));
    finish();
  }

  static void handlePurchase(ViewNotifications activity, PurchasedItem purchase) {
    // A null purchase counts as a failure: the user is told and the upgrade banner comes back.
    if (purchase == null) {
      activity.showAlert("The purchase could not be completed. Please try again.");
      activity.showTrialButton();
      return;
    }
    activity.progressDialog.setMessage("Verifying your purchase...");
    activity.progressDialog.show();
    // The runnable dismisses the dialog and posts the outcome back to the UI thread.
    new Thread(new PurchaseVerificationRunnable(activity, purchase)).start();
  }
}
