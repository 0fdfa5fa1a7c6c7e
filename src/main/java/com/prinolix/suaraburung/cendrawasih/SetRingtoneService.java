package com.prinolix.suaraburung.cendrawasih;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for a sound type, adds it to the media store and makes it the default
 * ringtone, notification sound or alarm sound. Broadcasts RINGTONE_SET when done, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Senders must use these prefixed keys. A missing item fails with a RuntimeException and
        // is reported as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm is copied as a ringtone but still passed
        // unchanged to RingtoneManager.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The track is copied into the media store before it becomes the default, since the
            // setting needs its media store URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, audioFolder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "MESSAGE", e.toString());
        }
        // Receivers' intent filters must list the default category, or this broadcast does not
        // match them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Adds the track to the media store, flagged for the type, and copies it into the row's file, which is in the
     * public folder for the type.
     *
     * @return The track's media store URI.
     */
    private Uri copyToMediaStore(AudioItem item, String audioFolder, int type) throws IOException {
        String folder;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                folder = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        // The saved file keeps the track's last path segment as its name.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        // An asset track's uri is relative to its folder, so folder "birds" and uri "a.mp3" open
        // "birds/a.mp3".
        try (InputStream in = item.isAsset() ? getAssets().open(audioFolder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            values.put(flag, true);
            // From API 29 the media store places the file from the folder name. Older versions
            // take an absolute path in DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store names the file in the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The row exists before the bytes are written, so the stream fills the row's file.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return uri;
        }
    }
}
