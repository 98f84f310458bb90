package unnamed;

/**
 * TaskHost exposing ten BitmapPool presets and nine CacheLayers curves, including a preview and an
 * output curve.
 */
public interface EffectProvider extends TaskHost {

	BitmapPool getPreset1();

	BitmapPool getPreset2();

	BitmapPool getPreset3();

	BitmapPool getPreset4();

	BitmapPool getPreset5();

	BitmapPool getPreset6();

	BitmapPool getPreset7();

	BitmapPool getPreset8();

	BitmapPool getPreset9();

	BitmapPool getPreset10();

	CacheLayers getCurve1();

	CacheLayers getCurve2();

	CacheLayers getCurve3();

	CacheLayers getCurve4();

	CacheLayers getCurve5();

	CacheLayers getCurve6();

	CacheLayers getCurve7();

	CacheLayers getPreviewCurve();

	CacheLayers getOutputCurve();
}
