package unnamed;

import android.content.Context;

/**
 * Listener that calls <code>onAngleChanged</code> with degree values instead of rotation indices.
 */
public abstract class DegreeRotationListener extends RotationListener {

	public DegreeRotationListener(Context context) {
		super(context);
	}

	/**
	 * Examples: 0 to 3 gives 360 to 270, 3 to 0 gives 270 to 360, and 1 to 0 gives 90 to 0. Each
	 * is a 90-degree turn.
	 */
	@Override
	public final void onRotationChanged(int lastRotation, int rotation) {
		// 0 is given as 360 next to 270, so the angle turns the short way
		int lastDegree = 0, degree;
		if ( lastRotation == 0 ) {
			if ( rotation == 3 ) {
				lastDegree = 360;
			}
		}
		else if ( lastRotation == 1 ) {
			lastDegree = 90;
		}
		else if ( lastRotation == 2 ) {
			lastDegree = 180;
		}
		else {
			lastDegree = 270;
		}

		if ( rotation == 0 ) {
			degree = 0;
			if ( lastRotation != 1 ) {
				degree = 360;
			}
		}
		else if ( rotation == 1 ) {
			degree = 90;
		}
		else if ( rotation == 2 ) {
			degree = 180;
		}
		else {
			// Any value other than 0, 1 or 2 maps to 270, as it does for lastRotation above.
			degree = 270;
		}

		onAngleChanged(lastDegree, degree);
	}

	public abstract void onAngleChanged(int lastDegree, int degree);
}
