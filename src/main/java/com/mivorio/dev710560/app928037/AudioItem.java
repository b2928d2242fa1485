package com.mivorio.dev710560.app928037;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it plays from, its title and description, and its kind. */
public class AudioItem implements Parcelable
{
	/** The kinds a screen's track_types array names, in lower case ("asset", "podcast", ...). */
	public enum Type
	{
		/** A file shipped in the app's assets, under the playlist's folder. */
		ASSET,
		/** A file on a server, which can be downloaded and cached. */
		REMOTE,
		/** A live stream, which plays as it comes and is never cached. */
		STREAM,
		/** A podcast feed, which the playlist manager expands into its episodes. */
		PODCAST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The type a track_types entry names; an empty entry is told by the file: a URL or an asset. */
		static Type parse(String name, String file)
		{
			// Case and surrounding blanks do not matter: " Podcast " gives PODCAST. ROOT keeps the
			// upper-casing the same in every locale. A name that is no Type makes valueOf throw
			// IllegalArgumentException.
			if (name != null && !name.trim().isEmpty())
				return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
			// With no name, a file containing "://" gives REMOTE; any other file, or a null one,
			// gives ASSET.
			return file != null && file.contains("://") ? REMOTE : ASSET;
		}
	}

	/**
	 * One shared instance with an empty uri. Only an item with the same uri and type ASSET counts
	 * as the same track.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	/** Tags, when known (a podcast episode's author, show and year); otherwise empty. */
	public final String artist;
	public final String album;
	public final String year;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this(uri, title, description, type, "", "", "");
	}

	public AudioItem(String uri, String title, String description, Type type, String artist, String album, String year)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** "No item": it is the same track as no item of any playlist. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** A file on a server, which can be downloaded into the cache. */
	public boolean isDownloadable()
	{
		return type == Type.REMOTE;
	}

	/** The item plays from a web address, which is worth sharing along with its title. */
	public boolean hasShareableUri()
	{
		// uri must not be null, here and in isSameTrack.
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isSameTrack(AudioItem other)
	{
		// Title, description and tags are ignored. The same uri and type is the same track, so a
		// retitled item still matches.
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b)
	{
		// Two nulls are the same track; a null and an item are not.
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order must match the reads in createFromParcel. The type goes by name, so the enum's
		// order does not matter.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
