package unnamed;

/**
 * Exposes bitmap pools by role: general, decor, output and scratch.
 */
public interface BitmapPoolProvider
{
    BitmapPool getBitmapPool();

    BitmapPool getDecorsPool();

    BitmapPool getOutputPool();

    BitmapPool getScratchPool();
}
