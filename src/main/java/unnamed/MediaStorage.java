package unnamed;

/**
 * Media storage held in AppGlobals.mediaStore: the folder the camera writes its photos to.
 */
public final class MediaStorage {

    /**
     * The public DCIM subfolder of CacheDirectories.getDcimFuzelDir, created if missing.
     */
    public String getDirectory() {
        return CacheDirectories.getDcimFuzelDir();
    }
}
