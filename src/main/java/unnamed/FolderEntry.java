/*
 * Stores one folder's absolute path as JSON under the key folderName. The File constructor builds
 * the JSON, and the String constructor parses it through SerializableEntry. Empty JSON leaves
 * folderName null, and malformed JSON is ignored.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderEntry extends SerializableEntry {
    /**
     * parseJson runs inside the super constructor, before this class's field initializers, so
     * giving this field an initializer would overwrite the parsed value.
     */
    String folderName;

    public FolderEntry(String json) {
        super(json);
    }

    public FolderEntry(File folder) {
        folderName = folder.getAbsolutePath();
        json = buildJson();
    }

    @Override
    protected final void parseJson(String json) {
        this.json = json;
        if (TextUtils.isEmpty(this.json)) {
            return;
        }

        try {
            folderName = new JSONObject(this.json).optString("folderName");
        } catch (JSONException e) {
            // ignore json parse exception
        }
    }

    private String buildJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("folderName", folderName);
        } catch (JSONException e) {
            // ignore json build exception
        }

        return json.toString();
    }
}
