package unnamed;

/**
 * BitmapLoader2 built from a TaskHost alone, through the one-argument constructor.
 */
public final class SimpleBitmapLoader extends BitmapLoader2 {

    // constructor
    public SimpleBitmapLoader(TaskHost settings) {
    	super(settings);
    }
}
