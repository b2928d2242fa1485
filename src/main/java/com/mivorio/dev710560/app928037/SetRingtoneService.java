/*
 * Turns one start intent into a file copy, a media store entry and a new system default sound.
 * onHandleIntent validates the extras and calls setRingtone, which picks the folder and media
 * flag, copies the bytes obtained from open, and registers the result. Whatever happens, each
 * intent ends in exactly one local broadcast, either RINGTONE_SET or ERROR. IntentService handles
 * the intents one at a time on a worker thread.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or a file
 * downloaded from its URL) into the public Ringtones, Notifications or Alarms directory, adds it
 * to the media store and sets it as that type's default. Reports RINGTONE_SET or ERROR through
 * local broadcasts.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * The class-name prefix keeps these extra and action names from clashing with other
	 * components'.
	 */
	private static final String PREFIX = "com.mivorio.dev710560.app928037.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Used separately for the connect timeout and for each read, not as a limit on the whole
	 * download.
	 */
	private static final int TIMEOUT_MILLISECS = 30000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent result;
		try
		{
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			if (item == null)
				throw new IllegalArgumentException("No audio item");
			// A missing type defaults to 0, which matches none of TYPE_RINGTONE, TYPE_NOTIFICATION
			// or TYPE_ALARM. setRingtone then throws, and the caller gets an ERROR broadcast.
			setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
			result = new Intent(BROADCAST_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			// SecurityException included: WRITE_SETTINGS or storage access may have been withdrawn.
			result = new Intent(BROADCAST_ERROR);
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		// Every category on an intent must appear in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws IOException
	{
		String directory;
		String flag;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Unknown ringtone type " + type);
		}

		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.equals(".") || name.equals(".."))
			throw new IOException("No file name in " + item.uri);
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Unable to create " + dir);
		// An existing file of the same name is overwritten by the FileOutputStream.
		File file = new File(dir, name);
		String path = file.getAbsolutePath();

		// Both streams close even when reading or writing throws.
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(flag, true);
		// The path, title and type flag let the media store list the file as a sound of this type.
		// A null uri means no row was added.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			throw new IOException("The media store did not take " + path);
		// This step runs only after the copy and the insert have succeeded, so the default always
		// points at a registered file.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** An asset is read from the playlist's folder; any other track is downloaded from its URL. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// With folder "tracks" and uri "a.mp3", the asset read is "tracks/a.mp3". A null or empty
		// folder reads "a.mp3".
		if (item.type == AudioItem.Type.ASSET)
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		return connection.getInputStream();
	}
}
