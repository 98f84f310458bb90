/*
 * Cancelable task that also exposes raw bytes and a decode result.
 */
package unnamed;

public interface DataSource extends CancelableTask {
    byte[] getBytes();
    DecodeResult getTransform();
}
