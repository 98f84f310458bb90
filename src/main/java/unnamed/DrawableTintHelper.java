/*
 * Forwards a tint color, tint list or tint mode to a drawable only when it implements
 * TintableDrawable; any other drawable, including null, is left unchanged and no error is raised.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

final class DrawableTintHelper
{
	public static void applyTint(Drawable drawable, int color)
	{
		if (drawable instanceof TintableDrawable)
			((TintableDrawable) drawable).setTint(color);
	}

	public static void applyTintList(Drawable drawable, ColorStateList tint)
	{
		if (drawable instanceof TintableDrawable)
			((TintableDrawable) drawable).setTintList(tint);
	}

	public static void applyTintMode(Drawable drawable, PorterDuff.Mode tintMode)
	{
		if (drawable instanceof TintableDrawable)
			((TintableDrawable) drawable).setTintMode(tintMode);
	}
}
