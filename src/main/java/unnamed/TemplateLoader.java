/*
 * Reads and writes JSON files for collage templates, text styles and frames. Each loader reads the
 * whole file, parses it and hands the object to the matching model parser; any exception is
 * printed and null is returned, so callers must check for null.
 */
package unnamed;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateLoader {
    public static CollageTemplate loadConfig(String path) {

        CollageTemplate template = null;
        try {
            String content = FileUtils.readTextFile(path);
            JSONObject json = new JSONObject(content);
            template = new CollageTemplate().readJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return template;
    }

    /**
     * Only JSONException is caught, and the file is written only after toJson succeeds.
     */
    public static void saveConfig(CollageTemplate template, File path) {
        try {
            String content = template.toJson().toString();
            FileUtils.writeTextFile(content, path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static TextStyle loadNamedConfig(String fontPath, String path) {
        TextStyle style = null;
        try {
            String content = FileUtils.readTextFile(path);
            JSONObject json = new JSONObject(content);
            TextStyle textStyle = new TextStyle();
            // The font path is set before parsing, and the result is whatever readJson returns.
            textStyle.fontPath = fontPath;
            style = textStyle.readJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return style;
    }

    private static Frame parseInfo(String fileName)
    {
        Frame frame = null;
        try {
            String content = FileUtils.readTextFile(fileName);
            JSONObject json = new JSONObject(content);
            frame = new Frame().parseLayers(json);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    public static Frame loadInfo(FrameAsset asset)
    {
        // Reads info.json from the asset's resource directory; the background color is set from
        // the asset's nid, cast to int, only when parsing succeeded.
        Frame frame = parseInfo(FileUtils.joinPath(asset.asset.getResourceDir(), "info.json"));
        if (frame != null) {
            frame.setBackgroundColor((int)asset.asset.getNid());
        }
        return frame;
    }

    public static Frame loadInfoById(int id) {
        AssetRepository.getInstance();
        FrameAsset asset = AssetRepository.getFrameAsset(id);
        return loadInfo(asset);
    }
}
