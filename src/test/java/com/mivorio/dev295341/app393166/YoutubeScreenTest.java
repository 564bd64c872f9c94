/*
 * Runs each Youtube screen the way a user reaches it: a stub HTTP server is started before every
 * test, the home list is clicked on the row whose class name matches the parameter, and the intent
 * that click starts is used to build the screen. Each test then waits through host.settleUntil
 * until the recycler shows three rows. The tests check the titles, thumbnail and row shape, count
 * reloads through FEED_STARTING broadcasts, check that reopening reuses the data, and check the
 * view intent sent on a tap. The server is stopped after each test.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.StubServer;

/** The jobs of the twelve Youtube screens, each opened from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class YoutubeScreenTest {

    /**
     * The name pattern labels each run with its screen name, such as "Youtube174525".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[]{"174525", "174535", "174537", "174539", "174540", "174541",
                "174542", "174544", "174546", "174547", "174548", "174549"}) {
            // Each parameter is a one-element array because the constructor takes only the screen
            // name.
            screens.add(new Object[]{"Youtube" + id});
        }
        return screens;
    }

    private final String screenName;
    private StubServer server;
    private Application app;
    private ServiceHost host;

    public YoutubeScreenTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh server per test sets the proxy properties before any screen fetches its feed.
        server = new StubServer(StubServer.defaultData()).start();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        // Stopping also clears the proxy properties, so the next test's server can set its own
        // port.
        server.stop();
    }

    /** Taps the screen's entry on the home screen and starts the screen it opens. */
    private ActivityController<? extends YouTubeActivityBase> openFromHome() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.findViewById(R.id.home_list);
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.home_classes));
        // The row position is the index of the full class name in home_classes, so a name missing
        // from that array gives position -1.
        shadowOf(list).performItemClick(classes.indexOf(getClass().getPackage().getName() + "." + screenName));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // asSubclass throws if the started activity is not a YouTubeActivityBase.
        Class<? extends YouTubeActivityBase> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(YouTubeActivityBase.class);
        // setup drives the new screen through its start-up lifecycle so that its views exist
        // before the test reads them.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static List<String> shownTitles(YouTubeActivityBase screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only attached children are counted, so rows not laid out are not included.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private int feedRequests() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matching on the action's suffix keeps the count independent of the action's prefix.
            if (intent.getAction().endsWith(".FEED_STARTING")) count++;
        }
        return count;
    }

    @Test
    public void listsTheVideosOfItsFeed() throws Exception {
        YouTubeActivityBase screen = openFromHome().get();

        assertTrue(host.settleUntil(() -> shownTitles(screen).size() == 3, 5000));
        String title = screen.getTitle().toString();
        // The feed is listed newest first, with part 3 at the top.
        assertEquals(List.of(title + ": part 3", title + ": part 2", title + ": part 1"), shownTitles(screen));
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ImageView thumb = recycler.getChildAt(0).findViewById(R.id.thumb);
        assertTrue(host.settleUntil(() -> thumb.getDrawable() != null, 5000));
        // A row 480 wide should be about 270 high, and the tolerance allows for rounding.
        assertEquals(9f / 16f, recycler.getChildAt(0).getHeight() / (float) recycler.getChildAt(0).getWidth(), 0.05f);
    }

    @Test
    public void refreshMenuAndPullToRefreshForceAReload() throws Exception {
        YouTubeActivityBase screen = openFromHome().get();
        host.settleUntil(() -> shownTitles(screen).size() == 3, 5000);
        // Opening the screen makes exactly one feed request.
        assertEquals(1, feedRequests());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        assertEquals(2, feedRequests());

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        // The listener is read by reflection, and calling its onRefresh stands for a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle();
        assertEquals(3, feedRequests());
        assertEquals(3, shownTitles(screen).size());
    }

    @Test
    public void reopeningWithinFiveMinutesDoesNotRefresh() throws Exception {
        ActivityController<? extends YouTubeActivityBase> first = openFromHome();
        host.settleUntil(() -> shownTitles(first.get()).size() == 3, 5000);
        // The first screen is destroyed so that the second open builds a new one.
        first.pause().stop().destroy();

        YouTubeActivityBase again = openFromHome().get();
        host.settleUntil(() -> shownTitles(again).size() == 3, 5000);

        // The count stays at one, so the reopened screen shows its rows without a new request.
        assertEquals(1, feedRequests());
        assertEquals(3, shownTitles(again).size());
    }

    @Test
    public void tappingAVideoOpensIt() throws Exception {
        YouTubeActivityBase screen = openFromHome().get();
        host.settleUntil(() -> shownTitles(screen).size() == 3, 5000);
        RecyclerView recycler = screen.findViewById(R.id.recycler);

        recycler.getChildAt(1).performClick();

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://www.youtube.com/watch?v="));
        String videoId = view.getData().getQueryParameter("v");
        // The row's title is the failure message, and a thumbnail file for the tapped video's id
        // must exist under the stub host i.ytimg.com.
        assertTrue(shownTitles(screen).get(1), new java.io.File(StubServer.defaultData(), "i.ytimg.com/vi/" + videoId + "/hqdefault.jpg").isFile());
    }
}
