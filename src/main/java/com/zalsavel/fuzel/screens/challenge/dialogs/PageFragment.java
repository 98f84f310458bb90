/*
 * Renders one ChallengePage as a table of RequiredItemView cells, four per row, each padded 8dp on
 * the top and left. The page position travels in the arguments bundle and is read back in
 * onCreate. The page itself is handed over directly in newInstance and kept only in a field. If
 * the page or its entries are null, the table stays empty.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;

import unnamed.ChallengeEntry;
import unnamed.ChallengePage;

public class PageFragment extends BaseNABFragment {
    int pagePosition;
    ChallengePage itemPage;

    @Bind(R.id.table_layout)
    TableLayout mTableLayout;

    public static PageFragment newInstance(int position, ChallengePage itemPage) {
        PageFragment pageFragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("page-position", position);
        pageFragment.setArguments(args);
        pageFragment.itemPage = itemPage;
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments being present, which holds when the fragment is built through
        // newInstance.
        pagePosition = getArguments().getInt("page-position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_challenge_progress_required_item_page, container, false);
        ButterKnife.bind(this, view);
        if (itemPage != null && itemPage.entries != null) {
            Context context = container.getContext();
            TableRow currentRow = null;
            // Converts 8dp to pixels using the display density. For example, at density 2.0 this
            // gives 16px.
            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            // Four items per table row
            for (int i = 0; i < itemPage.entries.size(); i++) {
                // A new row starts at indexes 0, 4, 8 and so on, so seven entries fill rows of 4
                // and 3. The null check also covers the first pass.
                if ((i % 4 == 0) || currentRow == null) {
                    currentRow = new TableRow(context);
                    mTableLayout.addView(currentRow);
                }
                ChallengeEntry entry = itemPage.entries.get(i);
                RequiredItemView itemView = new RequiredItemView(context);
                // Only top and left padding is set, so each cell sits 8dp away from its upper and
                // left neighbours.
                itemView.setPadding(margin, margin, 0, 0);
                itemView.setItemData(entry);
                currentRow.addView(itemView);
            }
        }
        return view;
    }
}
