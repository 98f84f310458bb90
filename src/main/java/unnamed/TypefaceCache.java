/*
 * Process-wide cache of Typefaces keyed by font file path; the least recently used of five entries
 * is dropped.
 */
package unnamed;

import android.graphics.Typeface;

public final class TypefaceCache
{
    private static TypefaceCache instance;
	/**
	 * LRU map holding at most five typefaces.
	 */
	LruMap<String,Typeface> cache = new LruMap<String,Typeface>(5);

    public static synchronized TypefaceCache getInstance()
    {
        if(instance == null)
        {
            instance = new TypefaceCache();
        }

        return instance;
    }

    private TypefaceCache()
    {

    }

	public final Typeface getTypeface(String fontPath)
	{
		Typeface result = cache.get(fontPath);
		if(result == null)
		{
			result = Typeface.createFromFile(fontPath);
			// A null typeface is not cached, so the next call for that path tries to load the file
			// again.
			if(result != null)
			{
				cache.put(fontPath, result);
			}
		}
		
		return result;
	}
}
