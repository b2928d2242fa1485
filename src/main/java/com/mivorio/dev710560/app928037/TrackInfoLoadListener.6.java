package com.mivorio.dev710560.app928037;

/**
 * DownloadListener2 that passes metadata for one AudioItem back to its owner through onLoaded_t.
 */
final class TrackInfoLoadListener implements DownloadListener2 {

    TrackInfoLoadListener(final Audio493336 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        owner.onLoaded_t(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the failing URL on the owner; all other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) { owner.lastErrorPage = url; }
    }

    private final Audio493336 owner;
    private final AudioItem item;
}
