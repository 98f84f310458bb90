/*
 * Marks collage cells to have an effect applied or restored by running GenericTask subclasses
 * through executeCompat, always with the parameters view, filter and a Boolean flag. applyToMolds
 * marks one MoldView and always applies. setMoldsEffect walks a FuzelView's grid and marks only
 * cells that hold a photo. Each marked cell is reported through EffectCallback.onMoldProcessed
 * from the task's background method, and errors reach onFailure after the base error handling.
 */
package unnamed;

import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.MoldView;

public final class MoldEffects
{
    /*=========================== Singleton ============================*/

    private static MoldEffects instance;

    private static final Object lock = new Object();

    /**
     * Creates the instance on first use and re-checks inside the lock, so two callers racing past
     * the outer check still create only one.
     */
    public static MoldEffects getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    instance = new MoldEffects();
                }
            }
        }

        return instance;
    }

    /*=========================== Public methods ============================*/

    public static void applyToMolds(MoldView moldView, PhotoFilter filter, EffectCallback callback)
    {
        // The flag is fixed to true, so this path only applies and never restores.
        new ApplyToOneTask(callback).executeCompat(moldView, filter, true);
    }

    public static void setMoldsEffect(FuzelView fuzelView, PhotoFilter filter, boolean apply, EffectCallback callback)
    {
        // apply chooses between EFFECT_APPLIED and EFFECT_RESTORE for every non-empty cell.
        new ApplyToAllTask(callback).executeCompat(fuzelView, filter, apply);
    }


    /*=========================== Callbacks ============================*/

    public interface EffectCallback
    {
        /**
         * Called once per marked cell, from inside runInBackground, so it runs on whatever thread
         * GenericTask uses for that method.
         */
        void onMoldProcessed(String moldId, PhotoFilter filter);

        void onFailure(Throwable e);
    }


    /*=========================== Inner classes ============================*/

    static final class ApplyToAllTask extends GenericTask
    {
        /**
         * Filled from the parameters when the task runs and null before that.
         */
        FuzelView view;
        PhotoFilter filter;
        EffectCallback callback;

        public ApplyToAllTask(EffectCallback callback)
        {
            this.callback = callback;
        }


        @Override
        public final void onError(Throwable e)
        {
            super.onError(e);
            if (callback != null) callback.onFailure(e);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception
        {
            view = (FuzelView) params[0];
            filter = (PhotoFilter) params[1];
            // Parameter order must match executeCompat's arguments. A value of the wrong type
            // throws ClassCastException here.
            final boolean apply = (Boolean) params[2];

            GridView gridView = view.getGridView();
            final int count = gridView.getMoldCount();

            for (int i = 0; i < count; i++)
            {
                MoldView moldView = gridView.getMold(i);
                // Empty cells are skipped and get no callback, so the number of callbacks equals
                // the number of cells holding a photo.
                if (!moldView.isPhotoEmpty())
                {
                    moldView.setRequestAction(apply ? MoldView.EditAction.EFFECT_APPLIED : MoldView.EditAction.EFFECT_RESTORE);

                    if (callback != null)
                        callback.onMoldProcessed(moldView.getMoldId(), filter);
                }
            }

            return null;
        }

        @Override
        public final void onSuccess(Object o)
        {
            // runInBackground always returns null, so this cast cannot fail.
            super.onSuccess((Void) o);
        }
    }

    static final class ApplyToOneTask extends GenericTask
    {
        MoldView view;
        PhotoFilter filter;
        EffectCallback callback;

        public ApplyToOneTask(EffectCallback callback)
        {
            this.callback = callback;
        }


        @Override
        public final void onError(Throwable e)
        {
            super.onError(e);
            if (callback != null) callback.onFailure(e);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception
        {
            view = (MoldView) params[0];
            filter = (PhotoFilter) params[1];
            final boolean apply = (Boolean) params[2];

            // Unlike the grid task, this one marks the cell even if it holds no photo.
            view.setRequestAction(apply ? MoldView.EditAction.EFFECT_APPLIED : MoldView.EditAction.EFFECT_RESTORE);
            if (callback != null)
                callback.onMoldProcessed(view.getMoldId(), filter);

            return null;
        }

        @Override
        public final void onSuccess(Object o)
        {
            super.onSuccess((Void) o);
        }
    }
}
