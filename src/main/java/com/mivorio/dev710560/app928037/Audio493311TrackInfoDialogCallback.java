package com.mivorio.dev710560.app928037;

/**
 * Fills the activity's track info fields from a lookup result and opens the info dialog.
 */
final class Audio493311TrackInfoDialogCallback implements TrackInfoTask.Listener {
    final private AudioItem mAudioItem;
	final private Audio493311 mActivity;

    /**
     * Built per lookup, so the title and description shown come from the item it was started for;
     * onTrackInfo receives only the tags.
     */
    Audio493311TrackInfoDialogCallback(Audio493311 activity, AudioItem audioItem) {
    	mActivity = activity;
		this.mAudioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// dialog 3 shows the loading state, dialog 2 the track info
		mActivity.removeDialog(3);
		mActivity.resetTrackInfo();
		mActivity.trackInfoTitle = mAudioItem.title;
		// A result with no tags at all still opens the dialog, with empty artist, album and year.
		if (title != null || album != null || artist != null || year != null) {
			mActivity.trackInfoArtist = artist;
			mActivity.trackInfoAlbum = album;
			mActivity.trackInfoYear = year;
		} else {
			mActivity.trackInfoArtist = "";
			mActivity.trackInfoAlbum = "";
			mActivity.trackInfoYear = "";
		}
		// Always emptied on this path, because tag results carry no stream status.
		mActivity.trackInfoShoutcast = "";
		mActivity.trackInfoDescription = mAudioItem.description;
		mActivity.showingTrackInfo = true;
		mActivity.prepareTrackInfoDialog();
		// The fields are all set first because the dialog reads them when it is built.
		mActivity.showDialog(2);
	}
}
