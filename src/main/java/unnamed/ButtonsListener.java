package unnamed;

/**
 * Hears a tap on one of the three elements of a ThreeElemsExpandable strip.
 */
public interface ButtonsListener {

    /**
     * index is 0, 1 or 2, the element's place in the strip.
     */
    void onButtonClicked(int index);
}
