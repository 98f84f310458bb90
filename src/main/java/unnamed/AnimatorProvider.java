/*
 * Contract for supplying an empty value animator and clearing a view's interpolator.
 */
package unnamed;

import android.view.View;

interface AnimatorProvider {

    public ValueAnimatorCompat emptyValueAnimator();

    public void clearInterpolator(View view);
}
