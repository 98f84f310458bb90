/*
 * Lazily created single renderer that keeps the BaseRenderer caches and sets no pools of its own.
 */
package unnamed;

public final class DefaultRenderer extends BaseRenderer
{
    private static DefaultRenderer instance;

    public static synchronized DefaultRenderer getInstance()
    {
        if(instance == null)
        {
            instance = new DefaultRenderer();
        }

        return instance;
    }
}
