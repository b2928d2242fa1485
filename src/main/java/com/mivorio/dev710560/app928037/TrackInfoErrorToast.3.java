/*
 * Runnable that removes dialog 3 from Audio493318 and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoErrorToast implements Runnable {
	final Audio493318 outer;
		
	TrackInfoErrorToast(Audio493318 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer,
				R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();
	}
}
