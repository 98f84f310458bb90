package com.zalsavel.fuzel.store.data;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.ParseHelper;

/**
 * A challenge collage. Getters read fixed Parse keys of this remote class; UploadTask writes the
 * same keys when a collage is uploaded.
 */
@ParseClassName("PFCollage")
public class PFCollage extends ParseObject {

    public String getCollageName() {
        return getString("collageName");
    }

    /**
     * URL of the collage data zip (the "collageFuzel" Parse file).
     */
    public String getDataUrl() {
        return getFileUrl("collageFuzel");
    }

    /**
     * URL of the preview image (the "collagePreview" Parse file).
     */
    public String getPreviewUrl() {
        return getFileUrl("collagePreview");
    }

    /**
     * The server keeps one preview size, so this is the full preview, which the image loader
     * scales down to the requested size.
     */
    public String getPreviewUrl(int width, int height) {
        return getPreviewUrl();
    }

    public String getPreviewUrlForAppInvite() {
        return getPreviewUrl();
    }

    /**
     * Credits given once for completing the challenge.
     */
    public int getRewardCredits() {
        return getInt("collageRewardCredits");
    }

    /**
     * Ids of the packages the collage uses; empty when the key is missing.
     */
    public ArrayList<Integer> getPackageIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        List<Number> list = getList("collagePackageIDs");
        if (list != null) {
            for (Number id : list) {
                ids.add(id.intValue());
            }
        }
        return ids;
    }

    /**
     * Groups of decor object ids whose z order the challenge asks for; null when the key is
     * missing.
     */
    public List<List<String>> getGroupsOfRelatedDecorObject() {
        List<List<Object>> groups = getList("groupsOfRelatedDecorObject");
        if (groups == null) {
            return null;
        }
        List<List<String>> result = new ArrayList<List<String>>(groups.size());
        for (List<Object> group : groups) {
            List<String> ids = new ArrayList<String>(group.size());
            for (Object id : group) {
                ids.add(String.valueOf(id));
            }
            result.add(ids);
        }
        return result;
    }

    public boolean isSupportedByLanguageOrCountry() {
        return ParseHelper.matchesTargets(this.<String>getList("supportedLanguages"),
                this.<String>getList("exclusiveCountries"));
    }

    private String getFileUrl(String key) {
        ParseFile file = getParseFile(key);
        return file == null ? null : file.getUrl();
    }
}
