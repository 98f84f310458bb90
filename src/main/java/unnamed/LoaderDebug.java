package unnamed;

/**
 * Debug switch. SharedBitmapLoader and PdfLoadTask copy it into static finals when their classes load,
 * so later changes do not reach them.
 */
public final class LoaderDebug {

	public static boolean enabled = false;
}
