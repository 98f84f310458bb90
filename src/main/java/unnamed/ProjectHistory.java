package unnamed;

/**
 * History manager for project
 * This class stores direct objects in a fixed array
 */
public final class ProjectHistory {

    private CollageTemplate[] history = new CollageTemplate[ProjectHistory.CAPACITY];
    private String label = "";

    private int index = 0, count = 0, capacity = 0;
    private static final int CAPACITY = 30;

    /**
     * Only the initial project is stored, at slot 0 of a 30-entry array. toString returns the
     * label, which is empty by default.
     */
    public ProjectHistory(CollageTemplate initialProject) {
        history[index] = initialProject;
    }

    @Override
    public String toString() {
        return label;
    }

}
