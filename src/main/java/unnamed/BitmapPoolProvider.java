package unnamed;

/**
 * Exposes bitmap pools by role: general, thumbnail, output and scratch.
 */
public interface BitmapPoolProvider
{
    BitmapPool getBitmapPool();

    BitmapPool getThumbnailPool();

    BitmapPool getOutputPool();

    BitmapPool getScratchPool();
}
