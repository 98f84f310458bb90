/*
 * Static helpers that act on a menu item's custom action view: they set its icon, its click
 * listener and a count badge. Each one expects the action view, and the icon or badge child it
 * uses, to exist.
 */
package unnamed;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalsavel.fuzel.app.R;

public final class MenuItemHelper {

    public static void setIconResource(final MenuItem item, final int resId) {
        final ImageView iconView = (ImageView)item.getActionView().findViewById(R.id.icon);
        iconView.setImageResource(resId);
    }

    public static void setActionClickListener(final MenuItem item, final View.OnClickListener listener) {
        item.getActionView().setOnClickListener(listener);
    }

    public static void setBadgeCount(final MenuItem item, final int value) {
        final TextView badgeView = (TextView)item.getActionView().findViewById(R.id.badge);
        // A count of zero or less hides the badge, but its text is still updated.
        badgeView.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        badgeView.setText(String.valueOf(value));
    }
}
