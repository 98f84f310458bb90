package unnamed;

/**
 * Hears that an expanded ThreeElemsExpandable strip has closed up again.
 */
public interface CollapseFinishListener {

    void onCollapseFinished();
}
