/*
 * Renderer whose primaryBitmap is its own LRU pool, sized 1 when memory is low and 2 otherwise;
 * onStart closes that pool.
 */
package unnamed;

public final class BigLocalRenderer extends BaseRenderer
{
    public BigLocalRenderer()
    {
		primaryBitmap = new LruBitmapPool(MemoryUtils.isLowMemory() ? 1 : 2);
		primaryBitmap.setTag("BigLocal_Pool");
	}
	
    @Override
    public final void onStart()
    {
        super.onStart();
		if(primaryBitmap != null)
		{
			primaryBitmap.close(true);
		}
    }
}
