package unnamed;

import android.view.View;

/**
 * One-shot notice that a view has finished loading, rendering or a transition.
 */
public interface ViewCallback {

    void onComplete(View view);
}
