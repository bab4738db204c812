package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a sound to the shared folder for a ringtone type, registers it with the media store and
 * makes it the device's default sound of that type. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Creates the service.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the sound the intent names as the default for its type.
     *
     * @param intent carries AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE (1, 2 or 4)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(
                "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(
                "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra(
                "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", 0);
        String action = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";
        try {
            File target = copySound(item, folder, type);
            Uri uri = registerSound(target, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
        }
        catch (IOException | SecurityException e) {
            // SecurityException: write-settings access was withdrawn before the service ran.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Returns the shared storage folder for a ringtone type.
     *
     * @param type 1 ringtone, 2 notification sound or 4 alarm sound
     * @return the folder, which may not exist yet
     * @throws IOException for any other type
     */
    static File getTypeDirectory(int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                directory = Environment.DIRECTORY_ALARMS;
                break;
            }
            default: {
                throw new IOException("Invalid ringtone type: " + type);
            }
        }
        return Environment.getExternalStoragePublicDirectory(directory);
    }

    /**
     * Copies the sound into the folder for its type, under the last segment of its URL.
     *
     * @return the copy
     */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        File directory = getTypeDirectory(type);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        if (null == name || name.length() == 0) {
            throw new IOException("No file name in " + item.url);
        }
        File target = new File(directory, name);
        InputStream in = openSound(item, folder);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return target;
    }

    /**
     * Opens the sound: the asset under the folder, the downloaded copy of a remote file when the
     * audio cache has one, else the remote file itself.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (null != cache && cache.isCached(item.url)) {
            File cached = new File(cache.getFilePath(item.url));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /**
     * Adds the copy to the media store as a sound of the type, replacing an earlier row for the
     * same file.
     *
     * @return the copy's media store URI
     */
    private Uri registerSound(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (null != item.title) ? item.title : file.getName());
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (null != mimeType) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (null == uri) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
