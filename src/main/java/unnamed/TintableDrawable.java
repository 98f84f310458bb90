/*
 * Contract for objects that hold a settable Drawable and accept a tint color, a ColorStateList or
 * a PorterDuff mode.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public interface TintableDrawable {

    public Drawable getDrawable();
    public void setDrawable(Drawable drawable);

    public void setTintList(ColorStateList tint);
    public void setTint(int tintColor);
    public void setTintMode(PorterDuff.Mode tintMode);

}
