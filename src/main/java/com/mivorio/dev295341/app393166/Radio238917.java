/*
 * Runs a radio playlist screen: the tracks are listed in a RecyclerView, and play, pause and stop
 * go to a bound AudioService while offline copies go through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or supplied by the playlist manager
 * service. Its LOADED, NOT_LOADED and EXPANDED broadcasts replace the shared playlist field, push
 * it to the audio service and redraw the list. Player state returns through local broadcasts that
 * update the title, seek bar, elapsed time, buttons and blinking time text. onCreate must run
 * first because it sets broadcastManager and recyclerView; onStart binds the services and
 * registers the receivers, and onStop undoes all of that.
 */
package com.mivorio.dev295341.app393166;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio238917 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {

	private static boolean enabled = true;
	/**
	 * One static checker is shared by every instance of this activity, and isParentReachable asks
	 * it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * CURRENT_TRACK and PLAYER_STATE are written to the activity's own preferences by
	 * savePlaybackState. PLAYLIST_MODE and REPEAT_MODE are written to the shared playlist
	 * preferences file.
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";


	/**
	 * Runs on a background thread and reconciles the cache service's records with the items of the
	 * playlist. It reads everything through its activity field, so that field has to be assigned
	 * before execute. The result is a Boolean that says whether any record changed, and
	 * onPostExecute uses it to decide whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio238917 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed;
			// Starts false, and any branch below that writes to the cache service sets it, so an
			// unchanged cache avoids a list redraw.
			changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheAll;
				boolean keepPreloading = false;

				// Both settings are read once per run, so a change made while the task is running
				// takes effect on the next run.
				cacheAll = CacheSettings.isCacheEnabled();
				keepPreloading = CacheSettings.isAutoDownloadEnabled();

				// With a bound audio service the loop also mirrors play and pause status onto the
				// current track. Without one, the else branch does only the availability
				// reconciliation.
				if (activity.audioService != null) {
					// When the service is playing another playlist, curItem is only a placeholder.
					// Both uses of isCurrentTrack below are also guarded by playlistsMatch, so no
					// row gets a playing status in that case.
					boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem curItem;
					if (playlistsMatch) {
						curItem = activity.audioService.getCurrentItem();
					}
					else {
						curItem = AudioItem.empty();
					}
					// The size is read once. Cancellation from onStop is checked before each item,
					// so a cancelled run stops early, and its partial changes are never announced.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(curItem);
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A record marked available is cleared when caching is off or its file
							// has gone. For example, with cacheAll false, every available record
							// is cleared.
							if (cacheItem.available) {
								if (!(cacheAll && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAll && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setAvailable(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued items are handed to download again,
							// but only when they are downloadable and not live streams.
							if (keepPreloading && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playlistsMatch || !isCurrentTrack) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// This block sits outside the containsItem check. The current track
						// therefore gets a status even when it had no cache record, and while
						// playing it sets changed on every run.
						if (playlistsMatch && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player, only the availability rules from above are applied. Status
					// marks are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.available) {
								if (!(cacheAll && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAll && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setAvailable(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the raw AsyncTask passes Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean boolResult = (Boolean)result;
			// isCancelled is checked again here because cancel can arrive after doInBackground has
			// returned.
			if (!isCancelled()) {
				if (boolResult.booleanValue()) {
					// recyclerView is created in onCreate. The guards cover a task that finishes
					// while no adapter has been set yet.
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Listens for the audio service's local broadcasts, which onStart registers and onStop
	 * removes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays a playlist other than this
			// activity's, so another screen's playback cannot change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException when the name does not match, so the sender must always
				// include a valid state name.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
				switch (state) {
				// While a track is being prepared, the pause button shows, the time text stops
				// blinking and is forced visible, and the seek bar and time are reset to the
				// start.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(TextView.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so a broadcast can arrive before onStart finds
					// it again. The view is looked up here in that case.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(TextView.VISIBLE);
						}
					}
					// Clear track title above seek bar
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// When the title already shows the no_track placeholder, or no text was
						// ever set, it is left unchanged, so the placeholder survives a stop.
						setTrackTitleText("");
					}
					break;
				case Playing:
					// updateNowPlayingUi also starts the once-a-second progress poll, which ends
					// by itself when playback stops.
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(TextView.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						// The blinker flashes the elapsed time while paused. Every other state
						// stops it and makes the time visible again.
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Update playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as position 0. The seek bar is set in the same units
					// as the position that TimeFormatter formats.
					int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev295341.app393166.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.NOW_PLAYING_TEXT");
				// An absent or empty text shows the no_track placeholder instead of a blank title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlayerState curState = audioService.getState();
						// A stopped player blanks any new text unless the placeholder is showing,
						// the same rule the Stopped case uses.
						if (curState == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				setTrackTitleText(title);
			}
			else if ("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app393166.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE");
				// A null error message leaves the current title unchanged.
				if (msg != null) {
					setTrackTitleText(msg);
				}
			}
		}
	}


	/**
	 * Handles the playlist manager's broadcasts. Unlike the audio receiver it does not check
	 * isPlayingCurrentPlaylist, because these broadcasts replace the playlist itself.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before the playlist field is replaced, so it compares the
				// service with the old playlist. A service that holds no playlist counts as
				// playing ours, and a missing service counts as not playing it.
				boolean serviceIsPlayingOurPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						serviceIsPlayingOurPlaylist = true;
					}
					else {
						serviceIsPlayingOurPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}
				// A loaded playlist always starts with repeat OFF. The playback order comes from
				// the saved preference through getPlaybackOrder, and both overwrite whatever the
				// file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newPlaylist = Radio238917_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// Runs after the field is replaced, so syncServicePlaylist can carry the
					// service's current index over to the new instance before the list is redrawn.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// Only the LOADED path writes the playlist straight back to file. The EXPANDED
					// path relies on the expansion request's save flag.
					savePlaylistToFile();

					if (serviceIsPlayingOurPlaylist) {
						// audioService is non-null here because the flag can only be true when the
						// service was present above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null) {
						// A paused player on this playlist makes the elapsed time blink again,
						// matching the Paused branch of AudioServiceReceiver.
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}

				}
			}
			else if ("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager had no usable saved playlist, it is rebuilt from the resource
				// arrays. That also starts the refresh spinner, which EXPANDED or ERROR_EXPANDING
				// stops.
				startPlaylistExpansion();
			}
			else if ("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingOurPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						serviceIsPlayingOurPlaylist = true;
					}
					else {
						serviceIsPlayingOurPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				final Playlist newPlaylist = Radio238917_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (serviceIsPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}

				// The spinner is stopped even when the manager returned no playlist, so it cannot
				// keep spinning forever.
				stopRefreshAnimation();

			}
			else if ("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// The status name is parsed with valueOf, so an unknown name throws. Only
					// ERROR_EXPANDING has an effect: it stops the spinner that
					// startPlaylistExpansion started.
					final PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}

		}

	}


	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, not from code.
		final String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio238917_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Gives "radio_event", the lowercase form of "Radio" followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// This layout holds the music_controls stub that onCreate fills with the radio controls,
		// and the recycler that onCreate sets up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps the RingtoneManager type constants 1, 2 and 4 (ringtone, notification and alarm) to
	 * their labels, for the toasts in startSetRingtoneService. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;
		switch (type) {
		case 1:
			id = R.string.ringtone;
			break;
		case 2:
			id = R.string.notification_sound;
			break;
		case 4:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private boolean hasTelephony() {
		// When the telephony service cannot be found, the answer stays true. It is false only when
		// the reported phone type is NONE.
		boolean hasTelephony = true;
		TelephonyManager telService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telService != null) {
			if (telService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}


	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio238917");
	}


	/**
	 * Builds a track's context menu. The group id chooses the action and the item id carries the
	 * row position, and onContextItemSelected decodes both. Groups used here: 6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share, 11 play offline, 12 save offline, 19
	 * delete offline.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		// With no playlist or a position out of range, the menu gets no header and no items.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			// A valid index that holds no item gets a generic header and no track info entry,
			// because that entry needs an item.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// Setting a ringtone is offered only on devices that report a phone type.
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

			// A remote file can be kept for offline play, and its offline copy deleted.
			if (item != null && item.isDownloadable()) {
				menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
				menu.add(12, position, 0, R.string.audio_context_menu_save_offline);
				// Deleting is offered only when the cache service is bound and already holds this
				// track.
				if (this.cacheService != null && this.cacheService.isInCache(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_offline);
				}
			}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onItemContextMenu, and -1 marks a menu item that
		// did not come from it, so super handles that case. Every group handled here returns true,
		// even when a guard stopped the action.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Setting pendingTrackInfoItem tells onPrepareDialog what to show
					pendingTrackInfoItem = audioItem;
					// Dialog 3 is the indeterminate progress dialog, and its onPrepareDialog step
					// starts the loader for pendingTrackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 1:
			if (ringtoneEnabled) {
				// On API 23 and later, setting system sounds needs the write-settings permission
				// first. Without it the user is sent to the system screen, and onActivityResult
				// picks up the stored request. The group ids 1 to 3 are reused as request codes.
				if (canWriteSettings()) {
					setMediaWithPermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setMediaWithPermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setMediaWithPermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else {
						String title = getNowPlayingText(selectedItem);
						// getNowPlayingText returns an empty string when the item has neither
						// title nor uri, and then the share text falls back to the app's name.
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				// Cache and play
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each pending intent gets a fresh request code so it is not merged with
						// an earlier one for another track, since PendingIntent matching includes
						// the request code.
						final int requestCode = IdGenerator.next();
						Playlist playlist2 = playlist;
						String title = audioItem.title;

						// Set play action for after download task completes
						final Intent playIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
						if (playlist2 != null) {
							playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_ID", playlist2.id);
						}
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_MANAGER_PREFIX", Radio238917_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TITLE", title);
						}

						// Add load playlist action
						final Intent loadIntent = Radio238917_PlaylistManager.createLoadIntent(this, "Radio238917_playlist.json");
						// The load intent travels with the play intent, so the service can reload
						// this activity's playlist file when it plays the downloaded track.
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly. Otherwise the same uri,
							// autoplay flag and pending intent go to AudioCacheService as a
							// DOWNLOAD start command.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio238917");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				// Cache only
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Live streams and items that cannot be downloaded are never cached. The menu
					// already leaves those items out, and this check repeats the rule.
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound service, because it has no started-service fallback.
			if (playlist != null && cacheService != null) {
				// Stop downloading
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio238917");
			break;
		case 16:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the chosen row is the service's current track in
				// this same playlist. Other rows are ignored.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// Clears the cached progress for the chosen track. When that track is the one
				// playing, playback is stopped first. The list is redrawn only when something was
				// reset.
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				// Delete cached
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						// A bound service deletes directly. Otherwise a DELETE command with the
						// same uri is started.
						cacheService.deleteFromCache(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev295341.app393166.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev295341.app393166.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The order matters: broadcastManager must exist before onStart registers receivers, and the
	 * controls stub must be inflated before the buttons are looked up inside it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio238917_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id given in their own layout rather than
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// recyclerView is assumed present in the layout. Several methods later use it without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo;
		// The restored keys match those written by onSaveInstanceState, so a rotation keeps the
		// dialog contents, the title text and the refresh spinner state.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was interrupted. It counts as
			// gettingTrackInfo, so the reload below ignores any cached playlist.
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// AutoPlayTrack picks a track to play once the service connects. -1 means no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// The first track auto-plays only on a fresh launch that did not come from the
		// notification. Recreation and notification taps leave the current playback alone.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// If the manager is not already loading, an expandable playlist is loaded through the
		// manager, while a plain one is built here at once. If a load is in progress, its
		// broadcast will deliver the result.
		if (!Radio238917_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio238917_track_types, R.array.Radio238917_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload immediately when the track info is being shown, else allow a day-old playlist
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				final Intent loadIntent = new Intent("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.action.LOAD", null, this, Radio238917_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238917_playlist.json");
				loadIntent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				// A plain playlist comes from the four resource arrays of files, titles,
				// descriptions and types. It is shown at once and never goes through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio238917/radio_playlist_393166_295341_238917";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio238917_track_files,
						R.array.Radio238917_track_titles, R.array.Radio238917_track_descriptions,
						R.array.Radio238917_track_types);
				resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceExpander.playbackOrder = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start during a load these flags are recomputed. After recreation they
				// keep their restored values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio238917_track_types, R.array.Radio238917_track_files);
			}
			if (Radio238917_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the control colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The seek bar, which onStop lets go, follows the playback again.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		// bindService's return value is stored, so a failed bind leaves cacheBound false and is
		// retried on the next start.
		if (!this.cacheBound) {
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}


		playerType = PodcastPreferences.getPlayerType(Radio238917.this);

		// serviceBindRequested blocks a second bind while the first is still connecting. onStop
		// clears both flags.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				final Intent startIntent = new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, this, AudioService.class);
				// The start intent carries the same player type value 3 that every call here
				// assigns to audioService.playerType.
				startIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created only while its field is null. onStop unregisters it and clears
		// the field, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app393166.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app393166.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// onStop does not clear audioService, so after a restart this uses the earlier reference
		// until the new connection arrives.
		updateNowPlayingUi();

	}

	/**
	 * Builds the share text for a track: the title, then the non-empty album, artist and year in
	 * brackets, then the uri. For example, a title of News, artist Ann, year 2001 and uri u give
	 * News (Ann, 2001) u. The variable genre holds item.year. Without a title, only the uri is
	 * used.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String genre = item.year;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasGenre = false;
				if (genre != null && genre.length() > 0) {
					hasGenre = true;
				}
				if (hasAlbum || hasArtist || hasGenre) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasGenre) {
							title += ", " + genre;
						}
					}
					else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Sets the track as a ringtone, notification or alarm sound, according to requestCode 1, 2 or
	 * 3, once external storage writing is allowed. The code and position are stored first, because
	 * a permission dialog finishes in onRequestPermissionsResult, which reads them back.
	 * pendingRingtoneType holds the row position.
	 */
	private void setMediaWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain why the permission is needed before asking again
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Try asking permission again
							ActivityCompat.requestPermissions(Radio238917.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							//$FALL-THROUGH
						default:
							// Cancel, a dismissal, or any other button clears the pending request,
							// so a late permission result finds nothing to do.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {

			// Permission has already been granted
			switch (requestCode) {
			case 1:
				startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The request ran at once, so the pending values are cleared here.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * -1 means not yet resolved. onCreate looks up the app-name resource once.
	 */
	int appLabelId = -1;

	/**
	 * Shared by the list, the controls and the receivers. It is replaced on manager broadcasts,
	 * and by the service connection when the service already holds the same playlist.
	 */
	private Playlist playlist;
	private CacheCallbacks trackInfoLoader;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only on a fresh launch and consumed once, by the service connection or by
	 * refreshPlaylistView, whichever has both playlist and service first.
	 */
	private boolean autoPlayOnStart;
	private boolean playlistExpandable;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * -1 in either field means no ringtone request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A track index taken from the launch intent. -1 means nothing to auto-play, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioService audioService;
	private String statusText;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private int bgColor;
	private int controlColor = 0xdfffffff;
	private int controlTintColor = 0xdfffffff;
	private Toast toast = null;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean textBlinkVisible = false;
	private int displayRotation = -1;

	/**
	 * Created with the activity on the main thread, so posting to it moves dialog work from loader
	 * callbacks onto the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connects to the audio service and reconciles playlists. A service with no playlist, or an
	 * empty one, gets ours. A service holding the same playlist gives us its instance, so the
	 * index and state are shared. After that, any pending auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Set playlist
			if (playlist != null && audioService != null) {
				// Determine whether to apply new service playlist or update service with our playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// When the playlists match, the service's instance is adopted and the adapter
					// is switched to it. Otherwise the service keeps its own playlist untouched.
					boolean equalNameAndCount = playlist.isSamePlaylist(servicePlaylist);
					if (equalNameAndCount) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Update playlist UI
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit launch track takes precedence over autoPlayOnStart. Both are cleared
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else {
					if (autoPlayOnStart) {
						int index = 0;
						playTrackAt(index);
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Selects the shared audio_cache.dat file, then calls mergeAndDelete with this
			// activity's own cache file name.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio238917_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick sets the time view from textBlinkVisible and then flips the flag, so successive
	 * ticks alternate between shown and hidden.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (textBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second. It reposts itself through the seek bar, or the time view
	 * when there is no seek bar, only while the service reports playing, so a pause or stop ends
	 * the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows 0:00. The seek bar still receives -1, which
					// ProgressBar clamps to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String message) {
		// The view is looked up lazily, so calls made before or after onStop still find it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void applyThemeColors(int color) {
		// -1 means the colour is taken from the toolbar theme's text colour. If the theme
		// attribute is missing, controlColor keeps its current value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}
		controlTintColor = controlColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time texts use
		// the same colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitleText(String message) {
		// statusText mirrors the title so that onSaveInstanceState can save it and the receivers
		// can compare against it.
		this.statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so quick repeated messages replace each other
			// instead of queuing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Plays the track at the given position. It sets the playlist index, gets the item from the
	 * adapter, and sends a play command with TRACK_INDEX to the service. Nothing is sent while the
	 * service is not connected or the adapter has no item there.
	 */
	private void playTrackAt(int position) {
		// Jump to track
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing trackTitleView makes updateNowPlayingUi fetch the title from the service
			// again, because it only sets the title while that view is null.
			trackTitleView = null;
			// If the connection dropped, binding again with the same intent brings it back, and
			// onServiceConnected then refreshes the UI, so the update below is skipped.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * The loader started by onPrepareDialog for dialog 3. It is cancelled when the progress dialog
	 * is cancelled and in onDestroy.
	 */
	Loader trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * True while the info dialog is meant to be on screen. Its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	volatile String lastBadTrackInfoHtml;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. They survive recreation through the saved
	 * instance state.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	int trackInfoScrollY;

	private boolean isNewTrackInfoHtml(final String uri) {
		// False for a null uri, and for the one uri recorded in lastBadTrackInfoHtml, so that
		// stream is not fetched again.
		return uri != null && !uri.equals(lastBadTrackInfoHtml);
	}

	private boolean cacheFileExists(String key) {
		// key is the cache file name. It counts as existing only with a bound service, a non-empty
		// name, and a file at the path the service resolves.
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 is the progress spinner. The activity caches
		// each dialog until removeDialog, so trackInfoView is kept here for onPrepareDialog to
		// fill on every show.
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return builder.create();
		}
		case 3: {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the loader and clears the pending item, so no late result
					// opens the info dialog. removeDialog discards the cached spinner.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before each showDialog. For dialog 3 it starts one loader according to the item: a
	 * stream info task for a live uri, a metadata task for a bundled asset, or an HTML fetch for
	 * any other uri.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog d) {
		super.onPrepareDialog(id, d);
		switch (id) {
		case 3: {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackInfoHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio238917$15(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
					else {
						// Reuse
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = audioItem;
					final MetadataListener trackInfoListener = new Radio238917$16(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						trackInfoTask = metadataTask;
						try {
							String assetPath = null;
							final String fileName = audioItem.uri;
							// The asset path joins the playlist folder and the uri. For example,
							// folder radio and uri a.mp3 give radio/a.mp3, while a null or empty
							// folder gives just a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null) {
								if (!"".equals(folder)) {
									assetPath = folder + "/" + fileName;
								}
							}
							if (assetPath == null) {
								assetPath = fileName;
							}
							metadataTask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException ex) {
							ex.printStackTrace();
							// If the asset cannot be opened, the loader state is cleared, and
							// handling continues from a runnable posted to the handler rather than
							// inside onPrepareDialog.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio238917$17(this, audioItem));
							}
						}
					}
					else {
						HtmlFetchTask webTask = new HtmlFetchTask(trackInfoListener);
						trackInfoTask = webTask;
						webTask.execute(audioItem.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Radio238917$18(this));
				}
				// Reached when dialog 3 is shown with no pendingTrackInfoItem, for example after
				// the spinner was cancelled and then restored.
				Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		case 2:
			// Each section's heading, divider and text are shown together only when their field is
			// non-empty, and are hidden with GONE otherwise, so empty sections take no space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						// A missing title shows the track_has_no_title string, so the title line
						// is never blank.
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore scroll position
						// Do this last in case it makes the layout taller
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * May be called from loader callbacks. The loader fields are cleared at once, and the dialog
	 * work is posted to the handler. The posted step removes the spinner, fills the fields, resets
	 * the scroll, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					String result = "Invalid 7.html";
					if (isNewTrackInfoHtml(audioItem.uri)) {
						result = "Valid 7.html";
					}
					Analytics.logAction("Radio", "Show Track Info", result);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only the shared empty instance counts as
		// having no stream info.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			String serverName = streamInfo.getSongTitle();
			// A non-empty song title from the server follows the station title after two line
			// separators.
			if (serverName.length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + serverName;
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Builds five lines: the status is online for any non-zero status value, then current
			// and unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
			shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always emptied, so dialog 2 hides those sections and shows
		// only the title, the stream lines and the item description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Sets the order on both our playlist and the service's, and saves its name under
	 * PLAYLIST_MODE. commit writes synchronously, so the next getPlaybackOrder reads the new
	 * value.
	 */
	private void setPlaylistOrder(Playlist.PlaybackOrder order, String message) {
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.playbackOrder = order;
			}
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference comes first. Without one, the current playlist's order is used, then
	 * the service's, and SEQUENTIAL only when neither exists. A stored name that no longer matches
	 * a constant makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder order = null;
		SharedPreferences prefs = getPlaylistPreferences();
		String savedOrder = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
		if (savedOrder != null) {
			order = Playlist.PlaybackOrder.valueOf(savedOrder);
		}
		if (order == null) {
			if (playlist != null) {
				return playlist.playbackOrder;
			}
			if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			order = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * The service gets its repeat mode through its setter, while our playlist gets the field
	 * written directly. The mode name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPlaylistPreferences() {
		// A fixed file name, so these modes are shared with any screen using the same name.
		// getPreferences in savePlaybackState, by contrast, is private to this activity class.
		return getSharedPreferences("com.mivorio.dev295341.app393166.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPlayingCurrentPlaylist() {
		boolean playingThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				// isSamePlaylist against the service's playlist decides whether the broadcasts and
				// the controls act on this screen.
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return playingThisPlaylist;
	}

	private void savePlaybackState() {
		int firstIndex = 0;
		if (layoutManager != null) {
			// Stores the first fully visible row, using 0 when none is fully visible, so
			// refreshPlaylistView can scroll back there. Nothing is written while layoutManager is
			// null.
			firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean permission = true;
		// Below API 23 the write-settings permission is granted at install time, so the answer is
		// always true there.
		if (Build.VERSION.SDK_INT >= 23) {
			permission = Settings.System.canWrite(this);
		}
		return permission;
	}

	/**
	 * Stores the request and asks the user to grant write settings. OK opens the system screen for
	 * this package with request code 50, which onActivityResult handles. Cancel or dismiss clears
	 * the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Open the system screen for granting the write settings permission
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev295341.app393166"));
					startActivityForResult(settingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					//$FALL-THROUGH
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
	}

	/**
	 * The checks run in this order: storage mounted, playlist present, index valid, not a live
	 * stream, then telephony, which is needed only for TYPE_RINGTONE. Each failure shows its own
	 * toast. type is a RingtoneManager constant, passed on in the intent.
	 */
	private void startSetRingtoneService(int position, int type) {
		// Check storage and get track
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent startIntent = new Intent(this, SetRingtoneService.class);
							startIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_ITEM", audioItem);
							startIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startIntent.putExtra("com.mivorio.dev295341.app393166.SetRingtoneService.RINGTONE_TYPE", type);
							startService(startIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Radio238917.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio238917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. The manager's
	 * current playlist is seeded first, with an empty built playlist that carries this screen's
	 * name, order and owner. SAVE_AFTER_EXPANDING makes the manager write the file, and EXPANDED
	 * or ERROR then stops the spinner started here.
	 */
	private void startPlaylistExpansion() {
		final Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238917_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio238917/radio_playlist_393166_295341_238917";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Radio238917_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238917_track_files);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238917_track_titles);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238917_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238917_track_types);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238917_playlist.json");
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// At both call sites the field has already been set to newPlaylist. When the
				// service's playlist differs from it but has the same identity per isSamePlaylist,
				// the current position is carried over, and a different playlist returns without
				// touching the service.
				if (!servicePlaylist.isSame(playlist)) {
					// Update new playlist from old playlist
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Preserve current index
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by uri. For example, a current track moved from 3 to 5 is
					// found at 5, and a track not found gives -1 and leaves the index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(curItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied, so the rows show playing or paused
				// correctly before any broadcast arrives.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Attaches or updates the adapter, with this activity as both click and context-menu listener,
	 * then restores the saved scroll row. Pending auto-play starts only when the service is
	 * stopped, or paused on another playlist, so playback already running is never interrupted.
	 * The flags are cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238917);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else {
					if (autoPlayOnStart) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is only remembered
	 * and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is fetched only while
	 * trackTitleView is null, meaning after onCreate, onStop or playTrackAt. The progress poll is
	 * started only while playing.
	 */
	private void updateNowPlayingUi() {
		// Sync with service
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing this playlist. Otherwise the play button shows,
		// so playback of another screen's playlist still offers play here.
		boolean showPause = false;
		if (playing) {
			if (isPlayingCurrentPlaylist()) {
				showPause = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.mivorio.dev295341.app393166.Radio238917.PlaylistManager.action.SAVE", null, this, Radio238917_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app393166.PlaylistManager.extra.FILENAME", "Radio238917_playlist.json");
		// The manager reads the playlist from its static slot, so that slot has to be set before
		// startService.
		Radio238917_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen. If the permission is now
		// granted, the stored request goes on to the storage permission step. Otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setMediaWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 come from setMediaWithPermission, and pendingRingtoneType carries the
	 * row position. An empty grant array means the request was cancelled. The pending values are
	 * cleared after every result, including unrelated codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always kept in the action bar with the share icon. The refresh item is
		// kept only for expandable playlists, and a deferred spinner request starts as soon as
		// that item exists.
		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				final int iconId = R.drawable.ic_share_black_24dp;
				shareMenu.setIcon(iconId);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Always answers with the no_current_track toast. It never scrolls the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the rebuild, so refreshPlaylistView can return
			// to the same row afterwards.
			savePlaybackState();
			startPlaylistExpansion();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio238917");
			Analytics.logAction("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Without a playlist, the repeat items fall through to super.onOptionsItemSelected.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			// Share "Listening to [station name] ([track info])"
			String title = "";
			// An active service shares its now-playing text, unless that is the placeholder,
			// followed by the current uri. Otherwise the selected item's text is shared. An empty
			// result falls back to the app's name.
			if (audioService != null && audioService.isActive()) {
				// Show current track, etc
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0) {
					if (!text.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, text);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Show current selection, even if not paused or playing
				title = getNowPlayingText(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			// The shuffle items leave handled false, so after the order changes, super is also
			// given the item and its result is returned.
			setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the list row and track survive even when onStop is never
		// reached.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh the ad on restart.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change. onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise it is
		// not saved and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written unless the manager is already saving, so two writes to the same
		// file never overlap.
		if (playlistExpandable) {
			if (!Radio238917_PlaylistManager.isSaving(Radio238917.this)) {
				savePlaylistToFile();
			}
		}

		// Cancelling the sync task keeps its onPostExecute from redrawing a list that is no longer
		// visible.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding covers a bind that was requested but never connected, since bindService had
		// already registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these views makes onStart and updateNowPlayingUi look them up again, and makes
		// the next title update fetch the text fresh.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the loader and clearing the pending item keep a late result from posting
		// dialogs to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch colour, so the controls keep their background. textColor goes to
		// applyThemeColors, where -1 again means the theme colour.
		if (color != -1) {
			bgColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(bgColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// TRACK_INDEX is the playlist's current index, or 0 without a playlist. The
					// playlist is handed to the service first so that index refers to it.
					startIntent.putExtra("com.mivorio.dev295341.app393166.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev295341.app393166.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio238917");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves, the list is redrawn, and nothing
				// starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL. The
				// toast confirms the new state.
				if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
				// playlist it starts from OFF, and setRepeatMode still saves the preference and
				// updates the service.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
