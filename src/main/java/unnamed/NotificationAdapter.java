/*
 * Backs a ListView of NotificationItem rows, each of which is either a section header or a
 * notification. getItemViewType returns the item's ItemType ordinal and getViewTypeCount returns
 * the number of ItemType values, so the list only hands getView a recycled view of the matching
 * kind. getView inflates either a header layout, which is used directly as a TextView, or a
 * content layout tagged with a NotificationViewHolder, and then fills it. Read and unread
 * notifications differ in title and content colours and in the weight of the title typeface.
 * Headers are reported as disabled, so they cannot be selected or clicked.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;

import java.util.List;

public final class NotificationAdapter extends BaseAdapter {

    /**
     * Used only in the constructor, to get the inflater and the resources.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<NotificationItem> notifications;

    /**
     * All four colours are resolved once here so that getView does no resource lookups per row.
     */
    private int titleReadColor;
    private int titleUnreadColor;
    private int contentReadColor;
    private int contentUnreadColor;

    /**
     * results is kept by reference, and read state is checked on every getView; after changing
     * either, the caller must call notifyDataSetChanged.
     */
    public NotificationAdapter(Context context, List<NotificationItem> results) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.notifications = results;

        Resources resources = context.getResources();
        this.titleReadColor = resources.getColor(R.color.noti_title_read);
        this.titleUnreadColor = resources.getColor(R.color.noti_title_unread);
        this.contentReadColor = resources.getColor(R.color.noti_content_read);
        this.contentUnreadColor = resources.getColor(R.color.noti_content_unread);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    public NotificationItem getNotification(int position) {
        return notifications.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids change when rows are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        NotificationItem item = getNotification(position);
        // HEADER gives 0 and CONTENT gives 1, which stays inside the 0 to getViewTypeCount()-1
        // range that the ListView requires.
        return item.type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return NotificationItem.ItemType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled; other rows fall back to BaseAdapter, which reports them
        // enabled.
        return getItemViewType(position) == NotificationItem.ItemType.HEADER.ordinal() ? false : super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Turns the view type back into the enum; indexing values() works because the type is an
        // ordinal.
        NotificationItem.ItemType type = NotificationItem.ItemType.values()[getItemViewType(position)];
        NotificationItem item = getNotification(position);

        View view = convertView;
        // A non-null convertView was recycled for this same view type, so it already has the right
        // layout and, for content rows, a holder tag.
        if (view == null) {
            switch (type) {
                case HEADER:
                    // The binding code below casts this layout's root to TextView, so the root
                    // must be a TextView.
                    view = inflater.inflate(R.layout.notification_header_item, parent, false);
                    break;
                default:
                    view = inflater.inflate(R.layout.notification_content_item, parent, false);
                    // The holder is built once per inflated content view and reused through the
                    // tag on every rebind.
                    NotificationViewHolder holder = new NotificationViewHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.title);
                    holder.contentView = (TextView) view.findViewById(R.id.content);
                    view.setTag(holder);
                    break;
            }
        }

        switch (type) {
            case HEADER:
                ((TextView)view).setText(item.header);
                break;
            default:
            {
                NotificationViewHolder holder = (NotificationViewHolder) view.getTag();
                holder.titleView.setText(item.notification.getTitle());
                holder.contentView.setText(item.notification.getContent());

                // Both branches set the title colour, the content colour and the title typeface,
                // so a recycled row never keeps the style of its previous notification.
                if (item.notification.isRead()) {
                    holder.titleView.setTextColor(titleReadColor);
                    holder.titleView.setTypeface(AppTypefaces.getInstance().getMediumTypeface(parent.getContext()));
                    holder.contentView.setTextColor(contentReadColor);
                } else {
                    holder.titleView.setTextColor(titleUnreadColor);
                    holder.titleView.setTypeface(AppTypefaces.getInstance().getBoldTypeface(parent.getContext()));
                    holder.contentView.setTextColor(contentUnreadColor);
                }
            }
                break;
        }

        return view;
    }

    /**
     * Caches the title and content TextViews of a content row; it is stored as the row view's tag.
     */
    static final class NotificationViewHolder {
        TextView titleView;
        TextView contentView;
    }
}
