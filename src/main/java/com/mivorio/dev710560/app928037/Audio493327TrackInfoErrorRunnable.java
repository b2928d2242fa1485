/*
 * Runs after a failed track-info lookup. It removes dialog 3 and shows a long toast. No lookup
 * state or info field is touched.
 */
package com.mivorio.dev710560.app928037;

import android.widget.Toast;

final class Audio493327TrackInfoErrorRunnable implements Runnable {
	final Audio493327 outer;
	Audio493327TrackInfoErrorRunnable(final Audio493327 outer) {
		this.outer = outer;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
