package unnamed;

import android.view.View;

/**
 * Package-private, so only this package can implement it.
 */
interface ViewBinder2 {

    public RendererListener getBinding();

    public void bind(View view);
}
