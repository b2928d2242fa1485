package com.mivorio.dev710560.app928037;

/**
 * Fills the activity's track info fields from a lookup result and opens the info dialog.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final private AudioItem mAudioItem;
	final private Audio493311 mActivity;

    TrackInfoDialogCallback(Audio493311 audio493311, AudioItem audioItem) {
    	mActivity = audio493311;
		this.mAudioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// dialog 3 shows the loading state, dialog 2 the track info
		mActivity.removeDialog(3);
		Audio493311.access$5300(mActivity);
		mActivity.trackInfoTitle = mAudioItem.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			mActivity.trackInfoArtist = trackInfo.artist;
			mActivity.trackInfoAlbum = trackInfo.album;
			mActivity.trackInfoYear = trackInfo.year;
		} else {
			mActivity.trackInfoArtist = "";
			mActivity.trackInfoAlbum = "";
			mActivity.trackInfoYear = "";
		}
		mActivity.trackInfoShoutcast = "";
		mActivity.trackInfoDescription = mAudioItem.description;
		Audio493311.access$5100(mActivity);
		mActivity.showingTrackInfo = true;
		Audio493311.access$5500(mActivity);
		// The fields are all set first because the dialog reads them when it is built.
		mActivity.showDialog(2);
	}
}
