/*
 * Shows past challenges as a grid of preview images and opens a detail screen when one is tapped.
 * onCreateView inflates the layout, sets up the grid with spacing and registers the tap handler.
 * onActivityCreated then asks ChallengeManager for the challenges, and the callback builds a
 * PastChallengeAdapter over the returned list. Taps read that adapter's list, so they depend on
 * the callback having installed it. The adapter loads each preview through ImageLoader and shows a
 * progress bar until the load ends.
 */
package com.zalsavel.fuzel.screens.challenge.past_challenge_browser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

import unnamed.ChallengeManager;
import unnamed.GridSpacingDecoration;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;
import unnamed.ImageRequestBuilder;
import unnamed.ItemClickSupport;

public class PastChallengeBrowserFragment extends BaseNABFragment {

    PastChallengeAdapter adapter;

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;

    public PastChallengeBrowserFragment() {
        // Required empty public constructor
    }

    public static PastChallengeBrowserFragment newInstance() {
        return new PastChallengeBrowserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.frag_past_challenge_browser, container, false);
        ButterKnife.bind(this, root);

        mRecyclerView.setHasFixedSize(true);
        // Three columns in portrait, five in any other orientation.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingDecoration((int) getResources().
                getDimension(R.dimen.past_challenge_browser_grid_item_spacing)));
        // Reuses an ItemClickSupport already stored under the item_click_support tag, otherwise
        // creates one for this list.
        ItemClickSupport itemClickSupport = (ItemClickSupport) mRecyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(mRecyclerView);
        }
        itemClickSupport.itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), PastChallengeDetailActivity.class);
                // The tapped position indexes the adapter's collages, and that collage's object id
                // goes out as "challenge-id", which PastChallengeDetailActivity requires to be
                // non-empty.
                intent.putExtra("challenge-id", adapter.collages.get(position).getObjectId());
                startActivity(intent);
            }
        };
        return root;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list arrives through a callback. The getActivity check drops the result if the
        // fragment is no longer attached by then.
        ChallengeManager.getInstance().getChallenges(new FindCallback<PFCollage>() {
            @Override
            public void done(List<PFCollage> collages, ParseException e) {
                if (getActivity() == null) {
                    return;
                }
                // On error only the message is shown and no adapter is set, so the grid stays
                // empty.
                if (e != null) {
                    showErrorText(e.getMessage());
                } else {
                    adapter = new PastChallengeAdapter(getActivity(), collages);
                    mRecyclerView.setAdapter(adapter);
                }
            }
        });

    }

    /**
     * Grid adapter over the fetched collages; one view type, one PhotoViewHolder per cell.
     */
    final static class PastChallengeAdapter extends RecyclerView.Adapter {

        List<PFCollage> collages;
        Context context;
        int thumbnailSize;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            PFCollage photo = collages.get(position);
            photoViewHolder.progressBar.setVisibility(View.VISIBLE);
            // Requests a square preview of thumbnailSize on each side with a fade-in.
            ImageRequestBuilder request = ImageLoader.with(context).load(photo.getPreviewUrl(thumbnailSize, thumbnailSize));
            request.fade = true;
            request.into(photoViewHolder.photo,
                    new ImageLoadListener() {
                        @Override
                        public void onLoaded() {
                            // The spinner is hidden on success and on failure, so it never stays
                            // over a finished cell.
                            photoViewHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailed() {
                            photoViewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(parent.getContext(), R.layout.challenge_grid_item, null);
            return new PhotoViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return collages.size();
        }

        public PastChallengeAdapter(Context context, List<PFCollage> collages) {
            this.context = context;
            this.collages = collages;
            // One third of the screen width, e.g. 1080 px gives 360. The same size is requested in
            // the five-column layout.
            thumbnailSize = context.getResources().getDisplayMetrics().widthPixels / 3;
        }
    }

    /**
     * Caches the photo and progress bar views so binding does not search for them again.
     */
    final static class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView photo;
        ProgressBar progressBar;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }
}
