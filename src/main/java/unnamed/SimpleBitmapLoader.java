package unnamed;

/**
 * SharedBitmapLoader built from a TaskHost alone, through the one-argument constructor.
 */
public final class SimpleBitmapLoader extends SharedBitmapLoader {

    // constructor
    public SimpleBitmapLoader(TaskHost settings) {
    	super(settings);
    }
}
