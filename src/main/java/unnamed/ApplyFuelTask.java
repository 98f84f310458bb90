/*
 * Repairs exactly one CollageTemplate in the background of a ContextAsyncTask and reports the
 * outcome through ApplyFuelCallback. The callback given to the constructor goes to the superclass.
 * Each result hook calls its superclass hook first, then casts getContext() to ApplyFuelCallback.
 */
package unnamed;

public final class ApplyFuelTask extends ContextAsyncTask<Object, CollageTemplate, Void, Void> {
    @Override
    public final Void runInBackground(CollageTemplate[] params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("Params can't be null or empty.");
        }
        // Zero or several templates are rejected before any repair starts.
        if (params.length != 1) {
            throw new IllegalArgumentException("Only 1 Fuzel needed.");
        }
        ProjectStorage.repairProject(params[0]);
        return null;
    }

    @Override
    public final void onSuccess(Void result) {
        super.onSuccess(result);

        if (getContext() != null) {
            ((ApplyFuelCallback) getContext()).onSuccess();
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        super.onError(throwable);

        if (getContext() != null) {
            ((ApplyFuelCallback)getContext()).onFailure(throwable);
        }
    }

    public ApplyFuelTask(ApplyFuelCallback callback) {
        super(callback);
    }

    public interface ApplyFuelCallback {
        void onSuccess();
        void onFailure(Throwable throwable);
    }
}
