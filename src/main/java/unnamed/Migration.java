/*
 * Base for upgrade steps, each tagged with a version code and doing its work in migrate.
 */
package unnamed;

public abstract class Migration {

    protected int versionCode;
    protected String description;

    public final int getVersionCode() {
        return versionCode;
    }

    public final String getDescription() {
        return description;
    }

    public abstract void migrate();
}
