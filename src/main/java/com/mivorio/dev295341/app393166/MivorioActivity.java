package com.mivorio.dev295341.app393166;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook, shows
 * the toolbar (the theme's action bar) with an Up arrow when the parent screen is reachable, tells
 * the screen its toolbar colour, and asks it to load its ads once it is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True colours the status bar with the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screens that Up may lead to, the first that exists being taken.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen goes back where it came from on Up, instead of opening its parent.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        Analytics.logAction(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the theme's colorPrimary; -1 when the theme gives none. A text
        // colour of -1 leaves the screen to take it from its theme.
        final TypedValue value = new TypedValue();
        final int swatchColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        if (getHandleCustomWindowColor() && swatchColor != -1) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, -1);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Called once the toolbar's colour is known, with -1 for a colour that is not.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called once the screen is shown, to load ads that were held back at start.
     */
    public void onDelayedAdLoad() {
    }

    protected final void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screens' menus end here after inflating their own items into the menu; showMenu says
     * whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final String parent = ParentChecker.findParent(this);
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can go Up to its parent: the navigation style must be "material", the
     * one that shows the Up arrow, and one of the screen's parent classes must exist.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            return "material".equals(style) && findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            final String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        if (!name.equals(activity.getClass().getName()) && Class.forName(name) != null) {
                            return name;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not in this build: the next name is tried.
                    }
                }
            }
            return null;
        }
    }
}
