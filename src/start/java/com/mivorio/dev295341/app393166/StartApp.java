package com.mivorio.dev295341.app393166;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * The app's start (README): runs the home screen under Robolectric, its host, with the stubs/ HTTP
 * stand-in serving the outside servers, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(StubServer.defaultData()).start();
        try {
            ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
            host.serveRadioScreens();
            Activity home = Robolectric.setupActivity(HomeActivity.class);
            System.out.println(screen(home));

            // -Dopen=<title>: taps that entry of the home list and shows the screen it opens.
            String open = System.getProperty("open");
            if (open != null && !open.isEmpty()) {
                ListView list = home.findViewById(R.id.home_list);
                List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.home_titles));
                shadowOf(list).performItemClick(titles.indexOf(open));
                Intent started = shadowOf(home).getNextStartedActivity();
                if (started.getComponent() == null) {
                    System.out.println("-> " + started);
                } else {
                    Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                    host.settleUntil(() -> false, 3000);
                    System.out.println(screen(screen));
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The screen's toolbar title, then the text of every shown text view of its content, one a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ==\n");
        texts(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            // The whole list, also the entries below the screen's edge.
            for (int i = 0; i < ((ListView) view).getCount(); i++) {
                out.append(((ListView) view).getItemAtPosition(i)).append('\n');
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
