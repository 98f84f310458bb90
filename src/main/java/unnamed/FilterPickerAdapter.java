/*
 * Base RecyclerView adapter for the filter picker. It inflates each item and wraps it in a
 * FilterItemViewHolder, and subclasses supply the item count and the binding. Clicks are taken by
 * the card inside each item rather than the item root, and every card shares the listener given to
 * the constructor.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.ui.filter.FZFilterPicker;

public abstract class FilterPickerAdapter extends RecyclerView.Adapter {

    protected View.OnClickListener itemClickListener;

    protected FZFilterPicker.PositionProvider pickerCallback;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = inflater.inflate(R.layout.filter_picker_listitem, parent, false);
        final View viewCard = view.findViewById(R.id.filter_card_view);
        viewCard.setClickable(true);
        viewCard.setOnClickListener(itemClickListener);
        // Return a new holder instance
        return new FilterItemViewHolder(view);
    }

    public FilterPickerAdapter(View.OnClickListener onClickListener, FZFilterPicker.PositionProvider pickerCallback) {
        this.pickerCallback = pickerCallback;
        this.itemClickListener = onClickListener;
    }
}
