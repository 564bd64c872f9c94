/*
 * Reads the track, folder and sound type from the intent extras, then builds the media store row
 * for the copy. On API 29 and later it inserts that row first and writes into its uri; on older
 * versions it writes a file into the public folder and registers it afterwards. Both paths stream
 * the bytes through copyTrack. Only after the copy succeeds is the new uri made the default sound.
 * Every outcome ends in finish, which broadcasts and shows a message.
 */
package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it (AUDIO_ITEM, an asset under AUDIO_FOLDER or a remote file) into
 * the media store's Ringtones, Notifications or Alarms folder and sets it as the default sound of
 * its type. It tells the user, and broadcasts RINGTONE_SET or ERROR. A live stream
 * can't be a ringtone.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions are this prefix plus a short name, such as PREFIX +
     * "AUDIO_ITEM" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev295341.app393166.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than alarm or notification gets the
        // ringtone wording and folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // Computed before the try, so the error message can name the track too; a null or empty
        // title falls back to the default string.
        final String title = item != null && item.title != null && !item.title.isEmpty() ? item.title : getString(R.string.single_track_default_title);
        try {
            // Throwing here sends a null item or live stream to the catch below, which reports
            // ERROR like any failed copy.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("Not a file: " + (item != null ? item.uri : null));
            }
            final String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Takes the last path segment without its query or fragment: "a/b/song.mp3?x=1" gives
            // "song.mp3".
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceFirst("[?#].*$", "");
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            // A uri ending in '/' gives an empty name, so "track" is used instead.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.isEmpty() ? "track" : name);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store keeps the copy in the shared folder of its kind.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    throw new IOException("The media store took no " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copyTrack(item, folder, out);
                } catch (IOException | RuntimeException e) {
                    // Removes the row inserted above so a failed or partial copy leaves no entry
                    // behind.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // The file is named after DISPLAY_NAME, so an existing file of that name in the
                // folder is overwritten.
                final File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to make " + dir);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    copyTrack(item, folder, out);
                } catch (IOException | RuntimeException e) {
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                final Uri inserted = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // If the media store returns no row, the plain file uri is set as the sound
                // instead.
                uri = inserted != null ? inserted : Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish("RINGTONE_SET", getString(R.string.ringtone_set, title, typeName));
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Sound not set: " + (item != null ? item.uri : null), e);
            finish("ERROR", getString(R.string.unable_to_set_sound, title, typeName));
        }
    }

    /**
     * Writes the track, an asset of the folder or a remote file, to the stream.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : (connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30 * 1000, 60 * 1000)).getInputStream()) {
            final byte[] buffer = new byte[16 * 1024];
            // Copies in 16 KB chunks until read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the worker thread, so the Toast is posted to the main looper; the broadcast goes
     * only to receivers inside the app.
     */
    private void finish(String event, final String message) {
        final Intent result = new Intent(PREFIX + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
