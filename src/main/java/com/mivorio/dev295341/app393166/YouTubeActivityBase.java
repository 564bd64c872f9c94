/*
 * Base activity for a list of videos from one YouTube feed. Subclasses supply the feed URL and the
 * progress UI, while this class records the feed as a channel row, asks YouTubeService to refresh
 * it and shows that channel's videos through a cursor loader. loadFeed decides whether a refresh
 * is due (forced, never completed, or more than five minutes old), clears last_update, registers a
 * response receiver and starts the service. Broadcasts for the same URL drive the refresh
 * indicator, and a finished response collapses it and stamps last_update. onPause unregisters both
 * receivers and stops the service.
 */
package com.mivorio.dev295341.app393166;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks {
    /**
     * -1 means not yet resolved; onCreate fills it in from AppInfo only in that case.
     */
    int themeResId = -1;
    /**
     * Static, so it is shared by every instance and the latest onCreate wins; the receivers
     * compare broadcast URLs against it.
     */
    private static String feedUrl;
    /**
     * Stays -1 until loadFeed finds the channel row; the loader query filters on it.
     */
    private long channelId = -1;
    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can show
     * the indicator later.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;

    private void registerStartReceiver() {
        // Called from both onCreate and onResume; the null check stops the same receiver from
        // being registered twice.
        if (startReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app393166.intent.action.FEED_STARTING");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            startReceiver = new YouTubeStartReceiver();
            this.registerReceiver(startReceiver, intentFilter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before loadFeed and initLoader, which both do nothing when the URL is null or
        // empty.
        feedUrl = getFeedUrl();

        if (themeResId == -1) {
            themeResId = AppInfo.getThemeResId(this);
        }

        registerStartReceiver();
        // Runs before initLoader so channelId is already set when onCreateLoader builds its
        // selection.
        loadFeed(false);
        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 is the only id that onLoadFinished hands to swapCursor.
            this.getSupportLoaderManager().initLoader(1, null, this);
        }

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loader Callbacks
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};
        final String selection;
        String[] selectionArgs = {"" + channelId};

        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev295341.app393166.YouTubeRefreshDates", Context.MODE_PRIVATE);
        // When a date is stored under the channel id (for example key "7"), only videos whose
        // last_update is on or after it are selected.
        final String recentDate = (sharedPreferences != null) ? sharedPreferences.getString("" + channelId, null) : null;
        if (recentDate != null) {
            selection = "channel_id = ?" + " AND last_update >= ?";
            selectionArgs = new String[]{"" + channelId, recentDate};
        } else {
            selection = "channel_id = ?";
        }

        return new android.support.v4.content.CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        // Null if the menu has no refresh item, in which case startRefresh keeps deferring.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            startRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor dataCursor = (Cursor) data;
        final int loaderId = loader.getId();
        // Results from any loader other than 1 are ignored.
        switch (loaderId) {
            case 1:
                this.swapCursor(dataCursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so the loader's cursor is no longer referenced once it
        // resets.
        this.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int menuId = menuItem.getItemId();
        switch (menuId) {
            case R.id.refresh:
                // A forced reload skips the five-minute check and does not call showProgress.
                loadFeed(true);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A refresh still running is abandoned here; since last_update was cleared when it
        // started, the next loadFeed sees an empty date and refreshes again.
        if (startReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) startReceiver);
            startReceiver = null;
        }

        this.unregisterResponseReceiver();
        this.endRefresh();

        Intent intent = new Intent(this, YouTubeService.class);
        this.stopService(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        // On first launch this follows onCreate's call; if a refresh already started, the
        // responseReceiver check makes it return at once.
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract String getFeedUrl();

    protected abstract void hideProgress();

    protected abstract void showProgress();

    /**
     * Feed loading callbacks, methods and classes
     */
    public final void loadFeed(boolean reload) {
        // A registered response receiver means a refresh is already running, so no second one is
        // started.
        if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
            return;
        }

        boolean startRefresh = false;

        // Add feed as a channel
        final ContentResolver contentResolver = this.getContentResolver();
        final ContentValues feedValues = new ContentValues();
        feedValues.put("title", feedUrl);
        feedValues.put("link", feedUrl);
        // The channel id is parsed from the URI that insert returns.
        final Uri feedUri = contentResolver.insert(YouTubeContract.Channels.CONTENT_URI, feedValues);

        final String currentDate = DateUtil.getCurrentDate();
        final Cursor cursor = contentResolver.query(feedUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            channelId = ContentUris.parseId(feedUri);

            if (!reload) {
                final int dateIndex = cursor.getColumnIndexOrThrow("last_update");
                final String lastRefresh = cursor.getString(dateIndex);
                // After a previous refresh, only refresh again once five minutes have passed
                if (lastRefresh != null && !lastRefresh.equals("")) {
                    final Date refreshDate = DateUtil.parseDate(lastRefresh);
                    if (refreshDate != null) {
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTime(refreshDate);
                        calendar.add(12, 5);
                        final Date scheduledDate = calendar.getTime();
                        final Date currentDateObj = DateUtil.parseDate(currentDate);

                        // compare starts at -1, so if either date is missing the refresh counts as
                        // due. Example: last refresh 10:00 gives 10:05; at 10:07 compare is
                        // negative and a refresh starts, while at 10:03 it does not.
                        int compare = -1;
                        if (scheduledDate != null && currentDateObj != null) {
                            compare = scheduledDate.compareTo(currentDateObj);
                        }
                        if (compare < 0) {
                            startRefresh = true;
                        }
                    } else {
                        // A last_update that cannot be parsed is treated as due.
                        startRefresh = true;
                    }
                } else {
                    startRefresh = true;
                }
            } else {
                startRefresh = true;
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        if (startRefresh) {
            if (!reload) {
                // Only automatic refreshes show the progress view; a forced reload relies on the
                // menu indicator.
                showProgress();
            }
            final IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.intent.action.FEED_PROCESSED");
            filter.addCategory("android.intent.category.DEFAULT");
            responseReceiver = new YouTubeResponseReceiver();
            // Registered before the service starts, so its broadcasts are not missed.
            this.registerReceiver((BroadcastReceiver) responseReceiver, filter);

            final ContentValues updateDateValues = new ContentValues();
            // Cleared while the refresh runs, so an interrupted refresh is retried next time; the
            // response receiver writes the real date on completion.
            updateDateValues.put("last_update", "");
            contentResolver.update(YouTubeContract.Channels.CONTENT_URI, updateDateValues, "_id=?", new String[]{"" + channelId});

            Intent serviceIntent = new Intent(YouTubeActivityBase.this, YouTubeService.class);
            serviceIntent.putExtra("URL", feedUrl);
            serviceIntent.putExtra("CHANNEL_ID", channelId);
            // The service receives the feed URL, the channel row id and a flag to drop stored
            // videos that are missing from the feed.
            serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(serviceIntent);
        } else {
            this.unregisterResponseReceiver();
        }
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver) responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void startRefresh() {
        // Without a menu item yet, the request is remembered in refreshPending instead of lost.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Hides the subclass's progress view and clears any deferred start request, whether or not
        // the menu exists.
        this.hideProgress();
        refreshPending = false;
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored.
            if (url != null && url.equals(YouTubeActivityBase.feedUrl)) {
                startRefresh();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            final boolean starting = intent.getBooleanExtra("STARTING", false);

            // For any action other than FEED_STARTING, the URL must match this feed; a STARTING
            // extra of true means the service is still working, so the indicator stays expanded.
            if (!intent.getAction().equals("com.mivorio.dev295341.app393166.intent.action.FEED_STARTING")) {
                if (url == null || !url.equals(YouTubeActivityBase.feedUrl)) {
                    return;
                }
                if (!starting) {
                    // On completion the indicator is collapsed and the receiver removed before
                    // last_update is stamped, which lets the next loadFeed apply the five-minute
                    // check.
                    endRefresh();
                    unregisterResponseReceiver();

                    String currentDate = DateUtil.getCurrentDate();

                    final ContentResolver contentResolver = YouTubeActivityBase.this.getContentResolver();
                    final ContentValues updateDateValues = new ContentValues();
                    updateDateValues.put("last_update", currentDate);
                    contentResolver.update(YouTubeContract.Channels.CONTENT_URI, updateDateValues, "_id=?", new String[]{"" + channelId});
                    return;
                }
            }
            // Reached for FEED_STARTING broadcasts and for progress updates with STARTING true.
            startRefresh();
        }
    }
}
