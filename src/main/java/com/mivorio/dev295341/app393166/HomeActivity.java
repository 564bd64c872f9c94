/*
 * Starts the app with a list of section titles read from one string array. A tap takes the class
 * name at the same position in a second array and opens it as an activity, except the Email14683
 * entry, which runs its mail action instead. The overrides fill the base screen's hooks: toolbar
 * shown without an Up arrow, no parent screens, no status-bar colouring.
 */
package com.mivorio.dev295341.app393166;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its sections by title and opens the one tapped. The e-mail entry sends its
 * preset mail instead of opening a screen.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and classes arrays must match position for position. A shorter class array
        // throws ArrayIndexOutOfBoundsException.
        final String className = getResources().getStringArray(R.array.home_classes)[position];
        if (Email14683.class.getName().equals(className)) {
            new Email14683().runIntent(this);
        } else {
            // The name resolves within this app's package, so it must be an activity declared in
            // its manifest.
            startActivity(new Intent().setClassName(this, className));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
