package com.mivorio.dev295341.app393166;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer: a bundled asset, a remote file or a live
 * stream. The radio screens start it with its actions and bind to it. It follows the playlist's
 * order and repeat mode, holds audio focus (pausing while another app has it, or playing lower
 * where it may duck), shows a notification with the track and its controls, and tells the screens
 * of its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, FocusListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

    private static final String ACTION_PREFIX = "com.mivorio.dev295341.app393166.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev295341.app393166.broadcast.";
    static final String EXTRA_PREFIX = "com.mivorio.dev295341.app393166.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The running playlist player, which the PlaylistManagers tell of loaded playlists.
     */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The kind of player that the screens asked for (PLAYER_TYPE); sent with each state broadcast.
     */
    public int playerType;
    protected AudioPlayer player;
    protected PlayerState playbackState = PlayerState.Stopped;
    protected FocusState focusState = FocusState.NoFocusNoDuck;
    protected AudioFocusManager focusListener;

    private AudioFocusRequest playbackFocusRequest;
    private Playlist playlist;
    private AudioItem loadedItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean resumeOnFocusGain;
    private boolean playingFromNetwork;
    private boolean bound;
    /**
     * A PLAY of a track whose playlist this service doesn't hold waits for that playlist to load.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlayerState.Playing && loadedItem != null) {
                onTrackPosition(loadedItem.uri, getPosition());
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * 0 for the playlist player; a subclass gives its own, which also keeps its notification apart.
     */
    int getServiceType() {
        return 0;
    }

    /**
     * 1: previous, play or pause, next and stop; 2: play or pause, rewind and stop.
     */
    int getNotificationType() {
        return 1;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /**
     * Skipping goes on to the next track.
     */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    /**
     * Rewinding goes back to the start of the track.
     */
    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        focusListener = new AudioFocusManager(this, this);
        if (getServiceType() == 0) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        abandonFocus();
        notificationManager.cancel(notificationId());
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (playbackState == PlayerState.Stopped) {
            onServiceIdle();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
                playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            }
            if (action.equals(getPlayAction())) {
                startPlayback(intent);
            } else if (action.equals(getPauseAction())) {
                pausePlayback(true);
            } else if (action.equals(getStopAction())) {
                stopPlayback();
            } else if (action.equals(getSkipAction())) {
                skip();
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.previous()) {
                    playItem(playlist.getCurrentItem());
                }
            } else if (action.equals(getRewindAction())) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && playlist.indexOf(loadedItem) != -1) {
            playlist.playerState = playbackState;
        }
    }

    /**
     * Off, a PLAY of a track whose playlist is still loading is dropped.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Called on a PlaylistManager's thread once it loaded a playlist: a PLAY that waits for it
     * plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    final int index = service.pendingTrackIndex;
                    service.setAutoPlay(false);
                    service.setPlaylist(loaded);
                    selectTrack(loaded, index);
                    service.playItem(loaded.getCurrentItem());
                }
            }
        });
    }

    /**
     * Called on a PlaylistManager's thread once it expanded the playlist: a PLAY that waits for
     * its load is dropped, since the expanded playlist's tracks are numbered anew.
     */
    static void onPlaylistExpanded(final Playlist previous) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && previous != null && previous.id != null && previous.id.equals(service.pendingPlaylistId)) {
                    service.setAutoPlay(false);
                }
            }
        });
    }

    public PlayerState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlayerState.Playing || playbackState == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    public boolean isActive() {
        return playbackState != PlayerState.Stopped;
    }

    /**
     * The player reads the track from the network, not from the app or the offline cache.
     */
    public boolean isStreaming() {
        return isActive() && playingFromNetwork;
    }

    /**
     * The track that the player holds; null when none.
     */
    public AudioItem getCurrentItem() {
        return loadedItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the track (ms); -1 when no track is loaded.
     */
    public int getPosition() {
        if (player == null || (playbackState != PlayerState.Playing && playbackState != PlayerState.Paused)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    protected void setPlaybackState(PlayerState state) {
        playbackState = state;
        if (playlist != null && playlist.indexOf(loadedItem) != -1) {
            playlist.playerState = state;
        }
        final Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        mainHandler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) {
            mainHandler.post(positionUpdater);
        }
    }

    private static Intent broadcastIntent(String event) {
        return new Intent(BROADCAST_PREFIX + event).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcast(String event, String extra, String value) {
        broadcastManager.sendBroadcast(broadcastIntent(event).putExtra(EXTRA_PREFIX + extra, value));
    }

    /**
     * The player took another track.
     */
    protected void onFileChanged(String file) {
        broadcast("TRACK_CHANGED", "FILE", file);
    }

    /**
     * Each second while a track plays.
     */
    protected void onTrackPosition(String file, long position) {
        broadcastManager.sendBroadcast(broadcastIntent("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) position));
    }

    /**
     * After the player paused and the notification shows it; a subclass adds its own work.
     */
    protected void onPlaybackPaused() {
    }

    /**
     * After the player went on and the notification shows it; a subclass adds its own work.
     */
    protected void onPlaybackResumed() {
    }

    /**
     * After the player stopped and its notification is gone; a subclass adds its own work.
     */
    protected void onPlaybackStopped() {
    }

    /**
     * Nothing plays and no screen is bound.
     */
    protected void onServiceIdle() {
        stopSelf();
    }

    /**
     * PLAY: plays the playlist's track of TRACK_INDEX (else its current or first track), or goes on
     * with it where it is paused. A track of another playlist (PLAYLIST_ID), whose screen is gone,
     * is played once the PLAYLIST_LOAD_INTENT has loaded that playlist.
     */
    void startPlayback(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    setAutoPlay(false);
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        selectTrack(playlist, index);
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (player != null && item.isSameAs(loadedItem) && playbackState == PlayerState.Paused) {
            resume();
        } else if (player == null || !item.isSameAs(loadedItem) || playbackState == PlayerState.Stopped) {
            playItem(item);
        }
    }

    /**
     * Makes the track of the index current, else keeps the current track, else takes the first
     * one in the playlist's order.
     */
    private static void selectTrack(Playlist playlist, int index) {
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
    }

    /**
     * URL: plays the sound at the URL extra (a web address or an asset path), titled TITLE.
     */
    void startUrlPlayback(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_PREFIX + "URL");
        if (url == null || url.isEmpty()) {
            return;
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = url;
        expander.addTracks(new String[]{url}, new String[]{intent.getStringExtra(EXTRA_PREFIX + "TITLE")},
                new String[0], new String[0], false);
        final Playlist single = expander.build();
        single.setCurrentIndex(0);
        setPlaylist(single);
        playItem(single.getCurrentItem());
    }

    void pauseIfPlaying() {
        if (playbackState == PlayerState.Playing) {
            pausePlayback(true);
        }
    }

    void resumeIfPaused(Intent intent) {
        if (playbackState == PlayerState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * Goes on to the next track of the playlist's order.
     */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Goes back to the start of the track, where the track can seek.
     */
    void rewind() {
        if (player != null && isActive() && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
            if (loadedItem != null) {
                onTrackPosition(loadedItem.uri, 0);
            }
        }
    }

    private void playItem(AudioItem item) {
        releasePlayer();
        if (item == null) {
            setPlaybackState(PlayerState.Stopped);
            return;
        }
        loadedItem = item;
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        requestFocus();
        player = new AudioPlayer(item.type.isLiveStream());
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (focusState == FocusState.NoFocusCanDuck) {
                    mp.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                    playItem(playlist.getCurrentItem());
                } else {
                    stopPlayback();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failPlayback();
                return true;
            }
        });
        try {
            final String cachedPath = cachedPath(item);
            playingFromNetwork = !item.isAsset() && cachedPath == null;
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                final AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failPlayback();
            return;
        }
        onFileChanged(item.uri);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", nowPlayingText);
        setPlaybackState(PlayerState.Preparing);
        showNotification(getString(R.string.audio_notification_loading));
    }

    /**
     * The file of the track in the offline cache (the screens' "audio_cache.dat"); null if the
     * cache has none.
     */
    private static String cachedPath(AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
            return cache.getPath(item.uri);
        }
        return null;
    }

    /**
     * Once the player is ready and playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlayerState.Playing);
        showNotification(getString(R.string.audio_notification_playing));
    }

    private void failPlayback() {
        final String title = loadedItem != null ? nowPlayingText : "";
        stopPlayback();
        broadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
    }

    private void resume() {
        requestFocus();
        resumeOnFocusGain = false;
        player.start();
        setPlaybackState(PlayerState.Playing);
        notificationText = getString(R.string.audio_notification_playing);
        updateNotification();
        onPlaybackResumed();
    }

    /**
     * Pauses a playing track; a pause that the user asked for gives up audio focus too.
     */
    void pausePlayback(boolean byUser) {
        if (playbackState != PlayerState.Playing || player == null) {
            return;
        }
        player.pause();
        setPlaybackState(PlayerState.Paused);
        if (byUser) {
            resumeOnFocusGain = false;
            abandonFocus();
        }
        notificationText = getString(R.string.audio_notification_paused);
        updateNotification();
        onPlaybackPaused();
    }

    public void stopPlayback() {
        releasePlayer();
        abandonFocus();
        resumeOnFocusGain = false;
        setPlaybackState(PlayerState.Stopped);
        stopForeground(false);
        notificationManager.cancel(notificationId());
        onPlaybackStopped();
        if (!bound) {
            onServiceIdle();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        if (playbackFocusRequest == null) {
            playbackFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return playbackFocusRequest;
    }

    void requestFocus() {
        if (focusState == FocusState.Focused || focusListener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 ? focusListener.requestFocusRequest(buildFocusRequest())
                : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.NoFocusNoDuck || focusListener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 ? focusListener.abandonFocusRequest(buildFocusRequest())
                : focusListener.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public void onFocusGain() {
        focusState = FocusState.Focused;
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        if (resumeOnFocusGain && playbackState == PlayerState.Paused) {
            resume();
        }
    }

    @Override
    public void onFocusLoss(boolean canDuckOnly) {
        if (canDuckOnly) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            if (playbackState == PlayerState.Playing) {
                pausePlayback(false);
                resumeOnFocusGain = true;
            }
        }
    }

    private int notificationId() {
        return R.id.audio_notification + getServiceType();
    }

    /**
     * Shows the playing track with the text, and with its controls; the service is in the
     * foreground while it plays.
     */
    void showNotification(String text) {
        notificationText = text;
        updateNotification();
    }

    void updateNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClass != null) {
            final Intent screen = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (getNotificationType() == 1) {
            builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), serviceIntent(getPreviousAction()));
        }
        if (playbackState == PlayerState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), serviceIntent(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), serviceIntent(getPauseAction()));
        }
        if (getNotificationType() == 1) {
            builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), serviceIntent(getNextAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_rewind), serviceIntent(getRewindAction()));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), serviceIntent(getStopAction()));

        final Notification notification = builder.build();
        if (isPlaying()) {
            startForeground(notificationId(), notification);
        } else {
            notificationManager.notify(notificationId(), notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
