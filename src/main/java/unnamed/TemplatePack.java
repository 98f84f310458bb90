package unnamed;

import com.activeandroid.query.Select;
import com.zalsavel.fuzel.lib.asset.TemplateAssetPackage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pack of templates, similar to style
 * This is the high level object data model
 */
public final class TemplatePack extends Element {

    public int nid;
    public String name;
    public List<TemplateItem> assets;

    /**
     * Is this pack is premium
     * Currently set to first style
     * @return true for the pack with nid 1
     */
    public boolean isPremium() {
        return nid == 1;
    }

    /**
     * AssetRepository must run before the Select query. Each pack gets only nid, narrowed from long to
     * int, and name; assets stays null.
     */
    public static List<TemplatePack> loadAll() {
        // initialize active android
        AssetRepository.getInstance();

        // load all the packages from the database
        List<TemplateAssetPackage> tempaps = new Select()
                .from(TemplateAssetPackage.class)
                .execute();

        List<TemplatePack> packages = new ArrayList<TemplatePack>(tempaps.size());

        for (TemplateAssetPackage tempap : tempaps) {
            TemplatePack templateItemSet = new TemplatePack();
            templateItemSet.nid = (int) tempap.getNid();
            templateItemSet.name= tempap.getName();
            packages.add(templateItemSet);
        }

        return packages;
    }

    @Override
    public JsonConvertible fromJson(JSONObject jsonObj) throws JSONException {
        return null;
    }
}
