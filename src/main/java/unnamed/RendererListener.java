package unnamed;

import android.view.View;

/**
 * Callbacks for renderer events, plus a float progress value.
 */
public interface RendererListener
{
    void onStart();

    void onView(View view);

    void onSurface(Callback listener);

    void onEvent(ImageEventListener imageModel);

    void onTick(long currentTime);

    void onStop();

    float getProgress();
}
