package unnamed;

/**
 * The size a thumbnail asks for, handed from a collage thumbnail to its mold thumbnails, whose
 * renderers copy it into their bitmap requests.
 */
public final class ValueHolder {

    public int sampleSize;

    public ValueHolder(int sampleSize) {
        this.sampleSize = sampleSize;
    }
}
