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
			if (name != null && !name.trim().isEmpty())
				return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
			return file != null && file.contains("://") ? REMOTE : ASSET;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
