/*
 * Shows the track-info dialog when no tags are available. It closes the loading dialog, clears
 * earlier info and fills in only the item's title and description, leaving artist, album, year and
 * stream fields empty.
 */
package com.mivorio.dev710560.app928037;

final class Audio493311TrackInfoFallback implements Runnable {
	private final AudioItem mAudioItem;
	final private Audio493311 mActivity;

	Audio493311TrackInfoFallback(Audio493311 activity, AudioItem audioItem) {
		mActivity = activity;
		mAudioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// dialog 3 shows the loading state, dialog 2 the track info
		mActivity.removeDialog(3);
		mActivity.resetTrackInfo();
		mActivity.prepareTrackInfoDialog();
		mActivity.trackInfoTitle = mAudioItem.title;
		mActivity.trackInfoArtist = "";
		mActivity.trackInfoAlbum = "";
		mActivity.trackInfoYear = "";
		mActivity.trackInfoShoutcast = "";
		mActivity.trackInfoDescription = mAudioItem.description;
		mActivity.showingTrackInfo = true;
		mActivity.showDialog(2);
	}
}
