package com.mivorio.dev710560.app928037;

/**
 * Wraps a track info loader callback and binds it to the activity and audio item it was started
 * for.
 */
final class Audio493311TrackInfoLoadListener implements ShoutcastInfoTask.Listener {
    /** The download listener does not get the AudioItem, so a wrapper must be created for
     * the listener that does know which AudioItem was being processed */
    final private AudioItem mAudioItem;
	final private Audio493311 mActivity;
    
	/**
	 * Built per lookup, so a result reaches the activity together with the item it was requested
	 * for.
	 */
	Audio493311TrackInfoLoadListener(Audio493311 activity, AudioItem audioItem) {
		mActivity = activity;
		this.mAudioItem = audioItem;
    }
    
	@Override
	public final void onStreamMetadata(StreamMetadata data) {
		// Passes the item bound at construction, not one read from the activity later.
		mActivity.showTrackInfo(mAudioItem, data);
	}
    
	@Override
	public final void onError(String html, int errorCode) {
    	// Only these error codes keep the page that could not be handled
    	if ((errorCode == -3) || (errorCode == -1)) {
        	// Other codes leave the stored page as it was.
        	mActivity.lastBadHtml = html;
    	}
    }
}
