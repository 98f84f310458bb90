/*
 * Callback that receives either a result of type T or the Throwable that prevented it.
 */
package unnamed;

public interface TypedCallback<T> {

    public void onSuccess(T obj);

    public void onError(Throwable e);
}
