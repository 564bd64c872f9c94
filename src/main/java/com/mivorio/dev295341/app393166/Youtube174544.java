/*
 * Feeds a list screen's configuration to YouTubeActivityBase and adds pull-to-refresh on top. The
 * base class takes its titles, feed address, adapter and constant layout numbers from these
 * overrides. onCreate wires the swipe container so that a pull calls loadFeed(true), and
 * showProgress and hideProgress toggle its spinner. It matches the sibling classes here except for
 * the title and feed-address resources it reads.
 */
package com.mivorio.dev295341.app393166;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube174544 extends YouTubeActivityBase {
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev295341.app393166.R.string.Youtube174544_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}
	
	@Override
	protected RecyclerView.Adapter createAdapter() {
		// A fresh adapter is made on each call, given this activity and the ratio as the string
		// "16:9".
		return new AspectRatioAdapter(this, "16:9");
	}

	@Override
	protected final String getFeedUrl() {
		// Final, so subclasses cannot swap the feed source; the address comes only from this
		// class's string resource.
		return getString(com.mivorio.dev295341.app393166.R.string.Youtube174544_youtube_feed_url);
	}

	@Override
	protected final void hideProgress() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected int getLayoutStyle() {
		return 1;
	}
	
	@Override
	protected int getLayoutColumns() {
		return 2;
	}
	
	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}
	
	@Override
	protected int getDecorationType() {
		return 1;
	}
	
	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static ItemBindingUtils itemBindingUtils;
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}

	private SwipeRefreshLayout swipeRefreshLayout;
	@Override
	protected final void showProgress() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev295341.app393166.R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker serves every instance of this class; isParentReachable passes it this
	 * activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		// The chosen layout must hold a view with id swipe_container, or onCreate finds nothing
		// and pull-to-refresh stays off.
		setContentView(com.mivorio.dev295341.app393166.R.layout.youtube_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(com.mivorio.dev295341.app393166.R.string.Youtube174544_activity_title);
		
		// Assigned only after super.onCreate returns, so a showProgress call made during
		// super.onCreate sees null and does nothing.
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if(swipeRefreshLayout!=null)  {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only forwards to super; this class adds nothing of its own to the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
