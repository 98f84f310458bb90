package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Listener for device's orientation which will be called only when the orientation change.
 */
public abstract class RotationListener extends OrientationEventListener {
	private int lastRotation = 0;

	public RotationListener(Context context) {
		super(context);
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		if ( orientation < 0 ) {
			// ORIENTATION_UNKNOWN
			return;
		}

		// Bands: up to 45 or above 315 is 0, 46 to 135 is 3, 136 to 225 is 2, and 226 to 315 is 1.
		int rotation = 0;
		if ( orientation > 45 ) {
			if ( orientation <= 135 ) {
				rotation = 3;
			}
			else if ( orientation <= 225 ) {
				rotation = 2;
			}
			else if ( orientation <= 315 ) {
				rotation = 1;
			}
		}

		// Fires only when the band changes. Since lastRotation starts at 0, the first reading
		// outside the portrait band reports a change from 0.
		if ( rotation != lastRotation ) {
			onRotationChanged(lastRotation, rotation);
			lastRotation = rotation;
		}
	}

	/**
	 * Notify the rotation has changed.
	 * @param lastRotation the last rotation;
	 * @param rotation  0: PORTRAIT
	 *                  1: LANDSCAPE (home button on the right)
	 *                  2: REVERSED_PORTRAIT
	 *                  3: REVERSED_LANDSCAPE (home button on the left)
	 */
	public abstract void onRotationChanged(int lastRotation, int rotation);
}
