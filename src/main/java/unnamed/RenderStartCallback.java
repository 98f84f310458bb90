/*
 * Carries the export settings captured by PhotoExporter.export until the project repair finishes.
 * On success it stores the render context, loader and RenderCallback in the exporter's fields,
 * which keep them reachable while the render runs.
 */
package unnamed;

/**
 * Once ApplyFuelTask succeeds, starts an asynchronous render with the same setup as exportPhoto
 * and hands the result to RenderCallback. A failure goes to the export listener.
 */
final class RenderStartCallback
        implements ApplyFuelTask.ApplyFuelCallback {
    final PhotoExporter exporter;
    final int size;
    final int aspectRatio;
    final PhotoExporter.ExportSize exportSize;
    final boolean addWatermark;

    @Override
    public final void onFailure(Throwable e) {
        if (exporter.listener != null) {
            exporter.listener.onFailed(e);
        }
    }

    RenderStartCallback(PhotoExporter exporter, int size, int aspectRatio, PhotoExporter.ExportSize exportSize, boolean addWatermark) {
        this.exporter = exporter;
        this.size = size;
        this.aspectRatio = aspectRatio;
        this.exportSize = exportSize;
        this.addWatermark = addWatermark;
    }

    @Override
    public final void onSuccess() {
        PhotoExporter localExporter = this.exporter;
        int s = this.size;
        int i = this.aspectRatio;
        PhotoExporter.ExportSize size = this.exportSize;
        boolean displayWatermark = this.addWatermark;

        ImageRequest request = new ImageRequest(s, i);

        // Uses the watermark resource id when requested, otherwise -1, the same as exportPhoto.
        localExporter.thumbnail.index = displayWatermark ?  Config.watermarkResId : -1;
        TexturedRenderer renderer = new TexturedRenderer(localExporter.source.fuzelId);
        localExporter.renderContext = renderer;
        // Matched by onStart in RenderCallback.releaseRenderer once rendering ends.
        localExporter.renderContext.onStop();
        // The exporter's field holds the loader strongly, since RenderCallback keeps only a weak
        // reference to it.
        localExporter.renderer = new SimpleBitmapLoader(localExporter.renderContext);
        // saveToGallery and listener are read from the exporter now, not when export was called,
        // so changes made in between take effect.
        localExporter.renderCallback = new PhotoExporter.RenderCallback(localExporter.renderer, localExporter.source, size, localExporter.saveToGallery, localExporter.listener, displayWatermark);
        localExporter.renderer.loadAsync(localExporter.renderCallback, localExporter.thumbnail, request);
    }
}
