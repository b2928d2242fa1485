package com.mivorio.dev710560.app928037;

/**
 * Wraps a track info loader callback and binds it to the activity and audio item it was started
 * for.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.DownloadListener2 {
    /** The download listener does not get the AudioItem, so a wrapper must be created for
     * the listener that does know which AudioItem was being processed */
    final private AudioItem mAudioItem;
	final private Audio493311 mActivity;
    
	TrackInfoLoadListener(Audio493311 audio493311, AudioItem audioItem) {
		mActivity = audio493311;
		this.mAudioItem = audioItem;
    }
    
	@Override
	public final void onMetadataLoaded(StreamMetadata data) {
		Audio493311.access$3300(mActivity, mAudioItem, data);
	}
    
	@Override
	public final void onError(String html, int errorCode) {
    	// Only these error codes keep the page that could not be handled
    	if ((errorCode == -3) || (errorCode == -1)) {
        	mActivity.lastBadHtml = html;
    	}
    }
}
