/*
 * Installs the bundled templates.zip asset on disk and registers what it contains as template
 * packages and assets. The archive is copied into the template folder under Art Assets, extracted
 * there, and deleted. Each numerically named folder under styles then becomes a
 * TemplateAssetPackage named from its style.json, and each numerically named folder in its
 * templates subfolder becomes a TemplateAsset linked to that package id. If the copy fails, the
 * install stops before anything is registered, and progress is logged only in debug builds.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.asset.TemplateAsset;
import com.zalsavel.fuzel.lib.asset.TemplateAssetPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public final class TemplateInstaller {

    private static final boolean logEnabled = BuildFlags.debug;

    private static final SparseArray<String> styleNames = new SparseArray<String>();

    static {
        styleNames.put(-10, "simple");
        styleNames.put(-20, "funky");
        styleNames.put(-30, "freeform");
    }

    public static void installTemplates(Context context) {
        long start = System.currentTimeMillis();

        CacheDirectories.getInstance();
        // This folder is the target of the copy, and the scan below reads the extracted contents
        // from it.
        String templateDir = CacheDirectories.getTemplateDir(context, "template");

        File finalFile = new File(FileUtils.joinPath(templateDir, "templates.zip"));
        try {
            InputStream inputStream = context.getAssets().open("templates.zip");
            // FileOutputStream truncates, so an archive left from an earlier run is overwritten.
            FileUtils.copyStream(inputStream, new FileOutputStream(finalFile.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (logEnabled) {
            Crashlytics.log(Log.DEBUG, "PackageUtils", "[Templates] Unzip folder: " + templateDir);
        }
        // unzip
        FileUtils.unzipToParentDir(finalFile.getPath());
        if (logEnabled) {
            Crashlytics.log(Log.DEBUG, "PackageUtils", "[Templates] Unzip done: "
                    + (System.currentTimeMillis() - start) + "ms");
        }

        // Only the extracted folders remain after this.
        FileUtils.deleteFile(finalFile.getPath());

        if (logEnabled) {
            Crashlytics.log(Log.DEBUG, "PackageUtils", "[Templates] Zip file deleted");
        }

        // The expected layout is templateDir/styles/<id>/ with a style.json and a templates folder
        // of numbered asset folders.
        File stylesDir = new File(FileUtils.joinPath(templateDir, "styles"));
        File[] styles = stylesDir.listFiles();
        // listFiles returns null when styles is missing or is not a directory, and then nothing is
        // registered.
        if (styles == null) {
            return;
        }
        for (File style : styles) {
            if (style.isDirectory()) {
                int oid;
                try {
                    // The folder name becomes the package id, so styles/12 gives package 12;
                    // folders with non-numeric names are ignored.
                    oid = Integer.parseInt(style.getName());
                } catch (NumberFormatException e) {
                    continue;
                }

                String stylePath = style.getPath();
                String name;

                // get package name from json
                try {
                    String json = FileUtils.joinPath(stylePath, "style.json");
                    // Only the name field is read. If it cannot be read, the package and all its
                    // assets are skipped.
                    name = ValueParsers.readJsonObject(new FileInputStream(json)).getString("name");
                } catch (IOException ioE) {
                    if (logEnabled) {
                        Crashlytics.log(Log.WARN, "PackageUtils", "[Templates] Read style.json error: "
                                        + ioE.getMessage()
                        );
                    }
                    continue;
                } catch (JSONException jsonE) {
                    if (logEnabled) {
                        Crashlytics.log(Log.WARN, "PackageUtils", "[Templates] Parse style.json error: "
                                        + jsonE.getMessage()
                        );
                    }
                    continue;
                }

                if (logEnabled) {
                    Crashlytics.log(Log.DEBUG, "PackageUtils", "[Templates] New package " + name);
                }

                // The package is saved before its assets are scanned, so it is registered even
                // when it has no templates folder.
                TemplateAssetPackage tca = new TemplateAssetPackage();
                tca.setNid(oid);
                tca.setBaseDirectory(stylePath);
                tca.setName(name);
                tca.save();

                File assetsDir = new File(FileUtils.joinPath(stylePath, "templates"));
                File[] assetDirs = assetsDir.listFiles();
                if (assetDirs == null) {
                    continue;
                }
                for (File assetDir : assetDirs) {
                    if (assetDir.isDirectory()) {
                        if (logEnabled) {
                            Crashlytics.log(Log.DEBUG, "PackageUtils", "[Templates] New asset: " + assetDir.getName());
                        }
                        int assetId;
                        try {
                            assetId = Integer.parseInt(assetDir.getName());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        TemplateAsset tc = new TemplateAsset();
                        tc.setNid(assetId);
                        tc.setResourceDir(assetDir.getPath());
                        // The asset is linked to its package by the numeric style id.
                        tc.setPackageId(oid);
                        tc.save();
                    }
                }
            }
        }
    }
}
