package com.mivorio.dev295341.app393166;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * Grid screen for one YouTube feed. This class only supplies values through its overrides, so
 * changing a return value here affects this screen alone.
 */
public class Youtube174539 extends YouTubeActivityBase {

    /**
     * Static, so one checker is shared by every instance of this class. Only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    //================================    Layout

    /**
     * Sets the layout resource used as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    //================================    Adapter

    /**
     * @return a new instance of an adapter that will be used to display the data
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Every cell is sized to the "16:9" ratio, which is passed here as a string.
        return new AspectRatioAdapter(this, "16:9");
    }

    //================================    Decoration

    /**
     * @return the type of the item decoration to be applied to the RecyclerView
     */
    @Override
    protected int getDecorationType() {
        return 1;
    }

    /**
     * @return the size of the decoration to be applied around list items.
     */
    @Override
    protected float getDecorationSize() {
        return 4;
    }

    //================================    Layout Configuration

    /**
     * @return the style to be used to layout our list data
     */
    @Override
    protected int getLayoutStyle() {
        return 1;
    }

    /**
     * @return the number of columns on the list
     */
    @Override
    protected int getLayoutColumns() { return 2; }

    /**
     * @return the minimum number of grid spans
     */
    @Override
    protected int getLayoutMinSpans() { return 4; }

    /**
     * @return the maximum number of grid spans allowed in portrait orientation
     */
    @Override
    protected int getLayoutMaxSpansPortrait() { return 4; }

    /**
     * @return the maximum number of grid spans allowed in landscape orientation
     */
    @Override
    protected int getLayoutMaxSpansLandscape() { return 5; }

    /**
     * @return the max span-size for each cell.
     */
    @Override
    protected float getLayoutMaxSpanSize() { return 0; }

    /**
     * @return the minimum span-size for each cell.
     */
    @Override
    protected float getLayoutMinSpanSize() { return 180; }

    /**
     * @return true to match the natural span size of each cell.
     */
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }

    //================================    Custom Window Color definitions

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //================================    Availability & Binding

    @Override
    public String[] getParentClassNamesArray() {
        // The parent list comes from the shared activity_000_classes array, not from a resource
        // specific to this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static cache. It is created on the first call and then returned to every instance of this
     * class for as long as the class stays loaded.
     */
    private static ItemBindingUtils cachedItemBindingUtils;
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (cachedItemBindingUtils == null) {
            cachedItemBindingUtils = new DefaultItemBindingUtils();
        }
        return cachedItemBindingUtils;
    }

    /**
     * @return true if this activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if the parent activity is reachable from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker, using the "material" argument.
        return themeChecker.isReachable(this, "material");
    }

    //================================    Activity-Specific Members

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected final void showProgress() {
        // refreshLayout is null before onCreate looks it up, or when the layout has no
        // swipe_container view. In that case progress calls do nothing.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected final void hideProgress() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    //================================    Activity Title

    /**
     * @return the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube174539_activity_title);
    }

    /**
     * @return the activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    //================================    Feed URL

    /**
     * @return the feed URL for this activity
     */
    @Override
    protected final String getFeedUrl() {
        // The resource name is keyed to this class. The method is final, so subclasses cannot
        // point this screen at another feed.
        return getString(R.string.Youtube174539_youtube_feed_url);
    }

    //================================    Toolbar-Related Overrides

    /**
     * @return true if this activity has toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //================================    Lifecycle and Callbacks

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube174539_activity_title);

        // findViewById yields null until a content view holding swipe_container is set. That is
        // why this lookup stays after super.onCreate and is null-checked.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh gesture reloads the feed by calling loadFeed with true.
                    loadFeed(true);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        // The menu is inflated before deferring to the base class. The base class's return value
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

}
