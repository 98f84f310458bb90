/*
 * Loads the tool list from tools.json in the template directory in a background task and publishes
 * it as a map from tool id to FuzelTool. The task sets the loading flag in onPreExecute and clears
 * it in onPostExecute, and loadTools starts nothing while the flag is set. tools stays null until
 * a load succeeds, which getDefaultToolIds checks. Subtools are parsed recursively and stored in
 * the same map as their parents.
 */
package unnamed;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.lib.data.FuzelTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ToolRegistry {
	public static interface ToolLoadListener {
	}
	
	private static final Object lock = new Object();
	private static volatile ToolRegistry instance;
	
	private AtomicBoolean loading = new AtomicBoolean(false);
	private List<ToolLoadListener> listeners;
	
	public Map<String, FuzelTool> tools;
	
	public static ToolRegistry getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ToolRegistry();
				}
			}
		}
		
		return instance;
	}
	
	private ToolRegistry() {}
	
	public final void loadTools() {
		// A load already in progress makes this call a no-op; the task sets the flag itself in
		// onPreExecute.
		if (!loading.get()) {
			ToolLoadTask task = new ToolLoadTask();
			task.executeCompat();
		}
	}
	
	public final ArrayList<String> getDefaultToolIds() {
		// Returns null until a load has succeeded, then a fixed list of nine ids regardless of
		// what the loaded map holds.
		if (tools == null) {
			return null;
		}
		
		ArrayList<String> defaultTools = new ArrayList<String>();
		defaultTools.add("MHTLayoutTool");
		defaultTools.add("MHTEffectsTool");
		defaultTools.add("MHTPhotoEditorFlipXTool");
		defaultTools.add("MHTPhotoEditorFlipYTool");
		defaultTools.add("MHTFrameTool");
		defaultTools.add("MHTStickerTool");
		defaultTools.add("MHTLabelTool");
		defaultTools.add("MHTTextTool");
		defaultTools.add("MHTFillTool");
		return defaultTools;
	}
	
	static final class ToolLoadTask extends GenericTask {
		/**
		 * Captures the singleton when the task is built, so every callback works on that registry.
		 */
		ToolRegistry registry = getInstance();
		Map<String, FuzelTool> toolMap;
		ToolLoadListener listener = null;
		
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			registry.loading.set(true);
		}
		
		@Override
		public final Object runInBackground(Object[] params) throws Exception {
			CacheDirectories.getInstance();
			String templateDir = CacheDirectories.getTemplateDir(App.getContext(), "template");
			File f = new File(FileUtils.joinPath(templateDir, "tools/tools.json"));
			if (!f.exists()) {
				// A missing file throws and ends the run before any map is built.
				throw new IOException("Could not find tools.json file");
			}
			
			// A fresh map for each run; parseToolObject fills it as a side effect.
			toolMap = new HashMap<String, FuzelTool>();
			JSONArray toolArray = ValueParsers.readJsonArray(new FileInputStream(f));
			for (int i = 0; i < toolArray.length(); i++) {
				JSONObject toolObject = toolArray.getJSONObject(i);
				parseToolObject(toolObject);
			}
			
			return toolMap;
		}
		
		@Override
		public final void onSuccess(Object output) {
			Map<String, FuzelTool> loadables = (Map<String, FuzelTool>) output;
			super.onSuccess(loadables);
			
			// Replaces the whole map rather than merging into the old one.
			registry.tools = loadables;
			if (registry.listeners != null) {
				for (ToolLoadListener l : registry.listeners) {
				}
			}
			
			// Listeners are one-shot: the list is emptied once a load completes.
			if (registry.listeners != null) {
				registry.listeners.clear();
			}
		}
		
		@Override
		public final void onError(Throwable e) {
			super.onError(e);
			ErrorLogger.logError("FuzelToolManager", "Could not load tool list from disk", e);
			
			if (registry.listeners != null) {
				for (ToolLoadListener l : registry.listeners) {
				}
			}
			
			// The list is emptied on failure too, so a later load does not see earlier listeners.
			if (registry.listeners != null) {
				registry.listeners.clear();
			}
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute((Map<String, FuzelTool>) result);
			// Clearing the flag here lets a later loadTools call start another load.
			registry.loading.set(false);
		}
		
		/**
		 * Walks depth first, storing children before their parent: a parent A with subtool B
		 * stores B, then A with the id list [B]. A missing toolID or displayName throws
		 * JSONException and aborts the whole run, while a missing subtools array leaves the id
		 * list null.
		 */
		private void parseToolObject(JSONObject toolObject) throws JSONException {
			String toolId = toolObject.getString("toolID");
			String displayName = toolObject.getString("displayName");
			JSONArray subToolArray = toolObject.optJSONArray("subtools");
			
			List<String> subToolIds = null;
			if (subToolArray != null) {
				subToolIds = new ArrayList<String>();
				for (int i = 0; i < subToolArray.length(); i++) {
					JSONObject subTool = subToolArray.getJSONObject(i);
					subToolIds.add(subTool.getString("toolID"));
					parseToolObject(subTool);
				}
			}
			
			// The first definition seen for an id wins, so an id repeated later or listed under
			// several parents keeps its first entry.
			if (!toolMap.containsKey(toolId)) {
				FuzelTool t = new FuzelTool(toolId, displayName, subToolIds);
				toolMap.put(toolId, t);
			}
		}
	}
}
