package unnamed;

import android.view.View;

/**
 * Package-private, so only this package can implement it.
 */
interface AnimatorProvider {

    public RendererListener getBinding();

    public void bind(View view);
}
