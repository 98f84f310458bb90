package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.fill.ColorPhotoItem;
import com.zalsavel.fuzel.assetsbrowser.fill.PatternThumbnail;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds pattern picker entries for a store package. Package id -1 yields the built-in list of
 * template colors. Any other id yields one pattern thumbnail per asset in the repository's
 * package.
 */
public final class PatternItemProvider implements AssetLoader {

    public PatternItemProvider() {

    }

    @Override
    public List<PhotoSelection> load(PFPackage pack, Object... args) {

        int packageId = pack.getPackageId();

        // Stays null for the color list and is filled only in the package branch.
        AssetPackage info = null;
        List<PhotoSelection> items = new ArrayList<PhotoSelection>();

        PatternThumbnail item;

        // -1 selects the built-in color list instead of a repository package.
        if(packageId == -1) {

            // The app context is needed here only to read the color resources.
            Context context = App.getContext();

            int index = 0;

            // A fresh 45-slot array is built on every call and replaces the field, so the field
            // always holds the colors from the latest color-list load.
            colors = new int[45];

            Resources resources = context.getResources();

            // The order of these reads fixes the display order, from template 0 to template 44,
            // and index ends at 45, matching the array size.
            colors[index++] = resources.getColor(R.color.color_template_0);
            colors[index++] = resources.getColor(R.color.color_template_1);
            colors[index++] = resources.getColor(R.color.color_template_2);
            colors[index++] = resources.getColor(R.color.color_template_3);
            colors[index++] = resources.getColor(R.color.color_template_4);
            colors[index++] = resources.getColor(R.color.color_template_5);
            colors[index++] = resources.getColor(R.color.color_template_6);
            colors[index++] = resources.getColor(R.color.color_template_7);
            colors[index++] = resources.getColor(R.color.color_template_8);
            colors[index++] = resources.getColor(R.color.color_template_9);
            colors[index++] = resources.getColor(R.color.color_template_10);
            colors[index++] = resources.getColor(R.color.color_template_11);
            colors[index++] = resources.getColor(R.color.color_template_12);
            colors[index++] = resources.getColor(R.color.color_template_13);
            colors[index++] = resources.getColor(R.color.color_template_14);
            colors[index++] = resources.getColor(R.color.color_template_15);
            colors[index++] = resources.getColor(R.color.color_template_16);
            colors[index++] = resources.getColor(R.color.color_template_17);
            colors[index++] = resources.getColor(R.color.color_template_18);
            colors[index++] = resources.getColor(R.color.color_template_19);
            colors[index++] = resources.getColor(R.color.color_template_20);
            colors[index++] = resources.getColor(R.color.color_template_21);
            colors[index++] = resources.getColor(R.color.color_template_22);
            colors[index++] = resources.getColor(R.color.color_template_23);
            colors[index++] = resources.getColor(R.color.color_template_24);
            colors[index++] = resources.getColor(R.color.color_template_25);
            colors[index++] = resources.getColor(R.color.color_template_26);
            colors[index++] = resources.getColor(R.color.color_template_27);
            colors[index++] = resources.getColor(R.color.color_template_28);
            colors[index++] = resources.getColor(R.color.color_template_29);
            colors[index++] = resources.getColor(R.color.color_template_30);
            colors[index++] = resources.getColor(R.color.color_template_31);
            colors[index++] = resources.getColor(R.color.color_template_32);
            colors[index++] = resources.getColor(R.color.color_template_33);
            colors[index++] = resources.getColor(R.color.color_template_34);
            colors[index++] = resources.getColor(R.color.color_template_35);
            colors[index++] = resources.getColor(R.color.color_template_36);
            colors[index++] = resources.getColor(R.color.color_template_37);
            colors[index++] = resources.getColor(R.color.color_template_38);
            colors[index++] = resources.getColor(R.color.color_template_39);
            colors[index++] = resources.getColor(R.color.color_template_40);
            colors[index++] = resources.getColor(R.color.color_template_41);
            colors[index++] = resources.getColor(R.color.color_template_42);
            colors[index++] = resources.getColor(R.color.color_template_43);
            colors[index++] = resources.getColor(R.color.color_template_44);

            // Always 45, the size allocated above.
            int count = colors.length;

            for(int i = 0; i < count; ++i) {
                // Each color is both the selection index and the swatch item, so a selection
                // compares by color value. Two templates with the same color would share an index.
                items.add(new PhotoSelection(colors[i], new ColorPhotoItem(colors[i])));
            }

        } else {

            AssetRepository assetRepository = AssetRepository.getInstance();

            // An unknown package leaves info null and returns an empty list.
            info = assetRepository.findPackage(packageId);

            if (info != null) {

                for (Asset assetItem : info.getAssetList()) {

                    // Looked up by the same asset id that is passed to the Pattern below.
                    PatternAsset patternInfo = AssetRepository.getInstance().getPatternAsset(assetItem.getNid());

                    // The pattern's first argument comes from the current time, and its second is
                    // the asset id.
                    Pattern tmp = new Pattern(
                            String.valueOf(System.currentTimeMillis()),
                            (int)assetItem.getNid(),
                            "",
                            0);

                    // The PDF path comes from the repository's pattern asset rather than the
                    // constructor.
                    tmp.pdfPath = patternInfo.getPdfPath();

                    // Each entry follows the package's asset order.
                    item = new PatternThumbnail(tmp);

                    // The selection index is the pattern asset id the Pattern constructor stored.
                    items.add(new PhotoSelection(tmp.assetId, item));
                }
            }
        }

        // In the color case it holds 45 entries. In the package case it holds one per asset, or
        // none when the package is unknown.
        return items;

    }

    /**
     * Kept across calls and overwritten each time the color list is built.
     */
    private int[] colors;
}
