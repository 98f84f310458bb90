/*
 * Supplies a current and a default preview size and accepts a CollageTemplate listener.
 */
package unnamed;

public interface PreviewSizeSource {

  SizeF getPreviewSize();

  void setListener(CollageTemplate controller);

  SizeF getDefaultSize();
}
