/*
 * Drives AudioService and SoundboardService with the intents the app sends and checks their state,
 * position, volume, notifications and STATE_CHANGED broadcasts. setUp makes every media source
 * report a 3000 ms length and a 100 ms preparation, so each track takes 3100 ms from the play
 * request to its end. Time passes only through playFor, which idles Robolectric's main looper for
 * a set span. send starts the service with an action and an optional track index, then settles the
 * host so each command is handled before the next step. Every state named in a broadcast lands in
 * states in arrival order.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for the extra keys used below, such as STATE, TRACK_INDEX, URL and TITLE.
     */
    private static final String EXTRA = "com.mivorio.dev295341.app393166.extra.";

    private Application app;
    private ServiceHost host;
    /**
     * State names from STATE_CHANGED broadcasts, in the order they were sent.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // The device's media: every track lasts 3 s and takes 0.1 s to prepare.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
    }

    /** Binds the service as Radio238909 does and hands it a playlist of three remote tracks. */
    private AudioService bindWithPlaylist(Playlist.RepeatMode repeatMode) {
        // Bound with the START action and the service class as component; serveBinds returns the
        // live instance.
        Intent bind = new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, app, AudioService.class);
        AudioService service = host.serveBinds(bind);
        // Three remote tracks titled A, B and C; the empty description and type arrays are shorter
        // than the file list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list").expand(
                new String[]{"http://media.example.com/a.ogg", "http://media.example.com/b.ogg", "http://media.example.com/c.ogg"},
                new String[]{"A", "B", "C"}, new String[0], new String[0]);
        expander.repeatMode = repeatMode;
        service.setPlaylist(expander.build());
        service.playerType = 3;
        // The tests then start each track with an explicit play action.
        service.setAutoPlay(false);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index means no TRACK_INDEX extra, which is how next, previous, pause and stop
        // are sent here.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        host.settle();
    }

    private static void playFor(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, such as
        // preparation ends and track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String playing(AudioService service) {
        // Gives for example "Playing A", or the state alone when no item is current.
        return service.getState() + (service.getCurrentItem() != null ? " " + service.getCurrentItem().title : "");
    }

    @Test
    public void playsThroughThePlaylistAsItsRepeatModeSays() {
        AudioService service = bindWithPlaylist(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        // 200 ms passes the 100 ms preparation, so A is already playing.
        playFor(200);
        assertEquals("Playing A", playing(service));
        assertEquals("A", service.getNowPlayingText());
        // At 3200 ms A has ended at 3100 ms, and B, prepared by 3200 ms, is playing.
        playFor(3000);
        assertEquals("Playing B", playing(service));
        send(service, service.getNextAction(), -1);
        playFor(200);
        assertEquals("Playing C", playing(service));
        send(service, service.getPreviousAction(), -1);
        playFor(200);
        assertEquals("Playing B", playing(service));
        // B needs 3000 ms and C another 3100 ms, 6100 ms in all, which is under 6500 ms. With
        // repeat OFF the service stops on C.
        playFor(6500);
        assertEquals("end of the list", "Stopped C", playing(service));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        // 3300 ms is B's 3100 ms plus another 100 ms preparation, so ONE_TRACK has started B
        // again.
        playFor(3300);
        assertEquals("Playing B", playing(service));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        // C ends at 3100 ms and ALL_TRACKS wraps to A, which is playing by 3300 ms.
        playFor(3300);
        assertEquals("Playing A", playing(service));
    }

    @Test
    public void pausesResumesAndStopsWithItsBroadcasts() {
        AudioService service = bindWithPlaylist(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        playFor(1200);
        send(service, service.getPauseAction(), -1);
        int pausedAt = service.getPosition();
        playFor(2000);
        assertEquals("Paused A", playing(service));
        // The position stays frozen while paused, although 2000 ms pass on the looper.
        assertEquals(pausedAt, service.getPosition());
        assertTrue(service.isPaused() && service.isActive());

        send(service, service.getPlayAction(), -1);
        playFor(500);
        assertEquals("Playing A", playing(service));
        // After 500 ms of playing, at least 400 ms must have been added to the paused position.
        assertTrue(service.getPosition() >= pausedAt + 400);

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping resets the position to -1.
        assertEquals(-1, service.getPosition());
        // Preparing appears only once, because resuming from pause does not prepare the track
        // again.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        // The playlist's own copy of the repeat mode and player state follows the service's.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void focusLossPausesOrDucks() {
        AudioService service = bindWithPlaylist(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        playFor(200);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service's listener from its latest focus request; calling it directly acts as the
        // system would.
        AudioManager.OnAudioFocusChangeListener system = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(service.player);

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("Playing A", playing(service));
        // Ducking keeps playback running but sets the volume to 0.2.
        assertEquals(0.2f, player.getLeftVolume(), 0.001f);

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001f);

        // A transient loss pauses, and the gain that follows resumes the same track.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused A", playing(service));
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing A", playing(service));
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheSoundAgain() {
        // A URL action carrying URL and TITLE extras starts this sound on the soundboard service.
        Intent url = new Intent("com.mivorio.dev295341.app393166.soundboard.action.URL", null, app, SoundboardService.class);
        url.putExtra(EXTRA + "URL", "http://media.example.com/applause.ogg");
        url.putExtra(EXTRA + "TITLE", "Applause");
        app.startService(url);
        host.settle();
        // controllerFor returns the instance that startService created, so the test can query it.
        SoundboardService service = (SoundboardService) host.controllerFor(url).get();
        playFor(1500);
        assertEquals("Playing Applause", playing(service));
        // 1500 ms less the 100 ms preparation leaves 1400 ms, so the check allows 100 ms of slack.
        assertTrue(service.getPosition() >= 1300);

        Intent play = new Intent("com.mivorio.dev295341.app393166.soundboard.action.PLAY", null, app, SoundboardService.class);
        app.startService(play);
        host.settle();
        assertEquals("Playing Applause", playing(service));
        // PLAY while already playing restarts the sound, so the position falls below 100 ms.
        assertTrue(service.getPosition() < 100);

        Intent pause = new Intent("com.mivorio.dev295341.app393166.soundboard.action.PAUSE_IF_PLAYING", null, app, SoundboardService.class);
        app.startService(pause);
        host.settle();
        assertEquals("Paused Applause", playing(service));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.audio_notification_paused), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The paused notification swaps its first action to play.
        assertEquals(app.getString(R.string.audio_play), notification.actions[0].title.toString());

        app.startService(new Intent("com.mivorio.dev295341.app393166.soundboard.action.STOP", null, app, SoundboardService.class));
        host.settle();
        // STOP leaves no notification behind.
        assertEquals(0, notifications.size());
    }
}
