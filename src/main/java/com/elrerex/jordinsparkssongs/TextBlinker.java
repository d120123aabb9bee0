/*
 * The tick runnable runs the toggle and then reposts itself, so a single queued tick keeps the
 * loop going until stop removes it.
 */
package com.elrerex.jordinsparkssongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second between start and stop. */
public class TextBlinker {
	private static final int INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public final void run() {
			toggle.run();
			// Because the repost comes after the toggle, a stop called from inside the toggle is
			// undone by this repost.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public TextBlinker(Runnable toggle) {
		this.toggle = toggle;
	}

	/** Starts the blinking, or starts it over when it runs already. */
	public void start() {
		// Removing the tick first keeps at most one tick queued, so repeated starts never speed up
		// the blinking.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
