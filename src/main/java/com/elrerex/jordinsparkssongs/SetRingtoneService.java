/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type from the extras. setSound opens the source stream, registers a
 * media-store entry, copies the bytes into it and then makes the entry's URI the default of that
 * type. Any exception from setSound ends the request as an ERROR broadcast with the exception's
 * message, so the service does not crash. getSoundDirectory picks the public folder for each type.
 */
package com.elrerex.jordinsparkssongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies its audio into the public
 * folder the system keeps sounds of that type in, adds the copy to the media store and makes it
 * the default of that type. Answers with the local broadcast RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE; both carry the extras of the request.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.example.jordinsparkssongs.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.example.jordinsparkssongs.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.example.jordinsparkssongs.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.jordinsparkssongs.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When the type extra is missing the request is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent i;
		try {
			setSound(item, folder, type);
			i = new Intent(BROADCAST_RINGTONE_SET);
		} catch (Exception e) {
			e.printStackTrace();
			i = new Intent(BROADCAST_ERROR);
			i.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// Copying the request's extras into the answer lets a receiver tell which track and which
		// type the answer is for.
		i.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// For a remote track the uri is a URL that is opened directly; for an asset it is a path
		// inside the assets.
		String path = item.uri;
		InputStream in;
		if (item.isAsset()) {
			// Asset paths are relative to the playlist folder, as the screens read them.
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			in = getAssets().open(path);
		} else {
			in = new URL(path).openStream();
		}

		ContentResolver resolver = getContentResolver();
		// The copy keeps the source's last path segment as its name. For example, folder songs and
		// track a.mp3 open the asset songs/a.mp3 and give the name a.mp3. The MIME type is guessed
		// from that name's extension and is null when the extension is unknown.
		String name = Uri.parse(path).getLastPathSegment();
		String directory = getSoundDirectory(type);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// For each of the three known types exactly one of these flags is true. Any other type
		// sets none of them, and the file still goes to the ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri;
		OutputStream out = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store makes the file itself, in the folder that
				// RELATIVE_PATH names, and hands it out through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					out = resolver.openOutputStream(uri);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// If the folder cannot be made, the FileOutputStream below throws, and the request
				// ends as ERROR.
				dir.mkdirs();
				String filePath = new File(dir, name).getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, filePath);
				// A copy set before under the same path keeps its entry; that entry goes.
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// On this branch the file is opened even when insert returned null. The check
				// below then throws, and the finally block closes the file.
				out = new FileOutputStream(filePath);
			}
			// A null uri would clear the default sound instead of setting it.
			if (uri == null) {
				throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
			}
			// Copies in 8 KB chunks until read returns -1. Each write takes only count bytes,
			// since the last read usually fills just part of the buffer.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The input is closed on every path and the output only if it was opened. Both are
			// closed before the default is set, so the file is complete when it becomes the
			// default.
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// Reached only after the copy succeeded; any failure above skips this line, and the
		// previous default stays.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/**
	 * Maps a RingtoneManager type to its public folder. Any other value, TYPE_RINGTONE included,
	 * falls through to the ringtones folder.
	 */
	private static String getSoundDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
