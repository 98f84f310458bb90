/*
 * Receives the start, each update and the end of a scale gesture, each with its TargetInfo.
 */
package unnamed;

public interface ScaleListener
{
    void onScaleBegin(TargetInfo info);

    void onScaleUpdate(TargetInfo info);

    void onScaleEnd(TargetInfo info);
}
