/*
 * Keeps an entry's JSON text: the String constructor passes it to the subclass's parseJson, and
 * getJson returns the stored field.
 */
package unnamed;

public abstract class SerializableEntry implements JsonSource {
    protected String json;

    public SerializableEntry() {

    }

    public SerializableEntry(String json) {
        parseJson(json);
    }

    @Override
    public final String getJson() {
        return json;
    }

    protected abstract void parseJson(String json);
}
