package unnamed;

import com.activeandroid.query.Select;
import com.zalsavel.fuzel.lib.asset.TemplateAsset;
import com.zalsavel.fuzel.lib.asset.TemplateAssetPackage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents a template, which is a grid layout belonging to a pack.
 * TemplateItem is high-level object data model
 */

public final class TemplateItem extends Element {

    public int assetNid;                        // asset id (template id), this id refers to TemplateAsset table

    public CollageTemplate project;

    // aspect ratio of the template
    private AspectRatio aspectRatio;
    private String name;
    private int packageId;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Wraps the given project
     * @param project project of this template
     */
    private TemplateItem(CollageTemplate project) {
        this.project = project;
    }

    /**
     * Load all template assets of a package, using TemplateLoader
     */
    public static List<TemplateItem> loadAssets(int packageId) {
        // initialize active android
        AssetRepository.getInstance();

        // The package is looked up by nid. An unknown id throws IllegalArgumentException instead
        // of returning an empty list.
        TemplateAssetPackage templateItemPack = new Select()
                .from(TemplateAssetPackage.class).where("nid = ?", (long)packageId).executeSingle();
        if (templateItemPack == null)
        {
            throw new IllegalArgumentException("Template asset package not found");
        }

        // go through each of the items in the list to load from the JSON file
        List<TemplateAsset> assets = templateItemPack.getAssetList();
        List<TemplateItem> templates = new ArrayList<TemplateItem>(assets.size());

        for (TemplateAsset asset: assets) {
            // Each project is loaded from its asset's config path. templateId takes the asset nid
            // and styleId takes the package id; toJson saves both as "templateID" and "styleID".
            CollageTemplate project = TemplateLoader.loadConfig(asset.getAssetPath());
            if (project == null) {
                continue;
            }
            project.templateId = (int) asset.getNid();
            project.styleId = packageId;
            TemplateItem item = new TemplateItem(project);
            item.assetNid = (int) asset.getNid();
            item.packageId = packageId;
            templates.add(item);
        }

        return templates;
    }

    /**
     * setLayout builds the project's cells from the layout's molds. Both assetNid and templateId
     * take the layout id here, not a database asset nid.
     */
    public static TemplateItem create(TemplatePack pack, ShapeLayout layout) {
        // create new project
        CollageTemplate project = new CollageTemplate();
        // set the layout for the project's grid
        project.grid.setLayout(layout);

        TemplateItem templateItem = new TemplateItem(project);
        templateItem.assetNid = layout.layoutId;
        templateItem.packageId = pack.nid;

        project.templateId = templateItem.assetNid;
        project.styleId = pack.nid;
        return templateItem;
    }

    public TemplateItem copy() {
        // The project and aspect ratio are copied as new objects; name is a shared immutable
        // String.
        CollageTemplate newProject = project.copy();
        TemplateItem templateItem = new TemplateItem(newProject);
        templateItem.assetNid = this.assetNid;
        templateItem.packageId = this.packageId;

        templateItem.aspectRatio = this.aspectRatio != null ? this.aspectRatio.copy() : null;
        templateItem.name = this.name;
        return templateItem;
    }

    @Override
    public JsonConvertible fromJson(JSONObject jsonObj) throws JSONException {
        return null;
    }
}
