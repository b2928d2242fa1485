/*
 * Listener bound to one AudioItem: it passes stream metadata to the owner's showTrackInfo for that
 * item, and it stores the message for error codes -1 and -3 only.
 */
package com.mivorio.dev710560.app928037;

final class TrackLoadListener implements ShoutcastInfoTask.Listener {
	final AudioItem item;
	final Audio493348 owner;
	
	TrackLoadListener(Audio493348 host, AudioItem i) {
		owner = host;
		item = i;
	}
	
    @Override
    public final void onStreamMetadata(StreamMetadata metadata)
    {
    	owner.showTrackInfo(item, metadata);
    }
    
	@Override
	public final void onError(String errorMessage, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			owner.streamErrorMessage = errorMessage;
	}
};
