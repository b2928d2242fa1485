package com.mivorio.dev710560.app928037;

/** The playback service. The playlist managers hand it each playlist they load or expand. */
public class AudioService
{
	private static volatile Playlist loadedPlaylist;
	private static volatile Playlist expandedPlaylist;

	/** A playlist manager has loaded this playlist from its file. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/** A playlist manager has expanded this playlist; it is given as it was before expanding. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		expandedPlaylist = playlist;
	}
}
