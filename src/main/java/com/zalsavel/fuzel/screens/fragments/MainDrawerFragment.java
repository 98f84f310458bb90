/*
 * Builds the app's navigation drawer: a header that reflects whether the user is signed in, a
 * fixed menu list whose clicks are forwarded to the host through MenuCallbacks, and a switch that
 * toggles beta packages and is shown only in debug builds. Toggling the switch saves the
 * preference, shows a loading indicator, and reloads challenges and then store data; a store
 * success or failure event from the app event bus hides the indicator. The fragment listens on the
 * bus only between onResume and onPause, and it rebuilds the header on each resume so that sign-in
 * changes made elsewhere show up.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPrefs;
import unnamed.ChallengeManager;
import unnamed.CornerRibbonDrawable;
import unnamed.ErrorEvent;
import unnamed.ImageLoader;
import unnamed.ImageRequestBuilder;
import unnamed.KeyValueStore;
import unnamed.LoadSuccessEvent;
import unnamed.StoreManager;
import com.squareup.otto.Subscribe;
import unnamed.AccountManager;

public class MainDrawerFragment extends BaseNABFragment
{
    /**
     * The host implements this interface. Each method matches one drawer row, and tapping the
     * header while signed out also fires onAccountSelected.
     */
    public interface MenuCallbacks
    {
        void onAccountSelected();
        void onLanguageSelected();
        void onRateSelected();
        void onFeedbackSelected();
        void onAboutSelected();
    }

    /**
     * This field is set from outside the fragment; while it is null, menu and header taps do
     * nothing.
     */
    public MenuCallbacks callbacks;
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.header_frame)
    FrameLayout mHeaderFrame;
    @Bind(R.id.switch_show_beta_packages)
    Switch mShowBetaPackagesSwitch;
    MenuAdapter adapter;
    /**
     * Holds the login state as of the latest refreshHeader call.
     */
    boolean signedIn;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.frag_main_drawer, container, false);
        ButterKnife.bind(this, v);

        // Only debug builds show the switch; in other builds it is GONE and takes no layout space.
        mShowBetaPackagesSwitch.setVisibility(AppPrefs.isDebugBuild ? View.VISIBLE : View.GONE);
        // ButterKnife.bind has already attached the checked-change listener, so this call can
        // reach onShowBetaPackagesChanged. That handler does nothing here because the value equals
        // AppPrefs.isShowBetaPackages().
        mShowBetaPackagesSwitch.setChecked(AppPrefs.isShowBetaPackages());

        // refreshHeader writes into mHeaderFrame, so it must run after ButterKnife.bind has filled
        // that field.
        refreshHeader();

        LinearLayoutManager layoutManager = new LinearLayoutManager(v.getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip re-measuring itself when items change.
        mRecyclerView.setHasFixedSize(true);

        // Rows appear in this order: account, language, rate, feedback, about. The no-argument
        // DrawerMenuItem is the language row and the only highlighted one.
        final List<DrawerMenuItem> items = new ArrayList<>();
        items.add(new DrawerMenuItem(R.drawable.ic_settings_account,
                R.string.settings_option_store_account));
        items.add(new DrawerMenuItem());
        items.add(new DrawerMenuItem(R.drawable.ic_settings_rate,
                R.string.settings_option_rate_review));
        items.add(new DrawerMenuItem(R.drawable.ic_settings_feedback,
                R.string.settings_option_send_beta_feedback));
        items.add(new DrawerMenuItem(R.drawable.ic_settings_about,
                R.string.settings_option_about_us));
        adapter = new MenuAdapter(items);
        adapter.itemClickListener = new MenuItemClickListener()
        {
            @Override
            public void onItemClick(DrawerMenuItem item)
            {
                if (callbacks != null)
                {
                    final MenuCallbacks callbacks = MainDrawerFragment.this.callbacks;
                    // Dispatch goes by the row's title resource, so a row's title decides its
                    // action, and a title outside these five cases is ignored. For example, the
                    // second row's titleRes is settings_option_select_language, so tapping it
                    // calls onLanguageSelected.
                    switch (item.titleRes)
                    {
                        case R.string.settings_option_about_us:
                        {
                            callbacks.onAboutSelected();
                            break;
                        }
                        case R.string.settings_option_rate_review:
                        {
                            callbacks.onRateSelected();
                            break;
                        }
                        case R.string.settings_option_select_language:
                        {
                            callbacks.onLanguageSelected();
                            break;
                        }
                        case R.string.settings_option_send_beta_feedback:
                        {
                            callbacks.onFeedbackSelected();
                            break;
                        }
                        case R.string.settings_option_store_account:
                        {
                            callbacks.onAccountSelected();
                            break;
                        }
                    }
                }
            }
        };
        mRecyclerView.setAdapter(adapter);

        return v;
    }

    interface MenuItemClickListener
    {
        void onItemClick(DrawerMenuItem item);
    }

    /**
     * Adapter over a fixed list of DrawerMenuItem. It holds the list passed in and reports its size as
     * the item count.
     */
    static final class MenuAdapter extends RecyclerView.Adapter
    {

        /**
         * One drawable is shared by every highlighted row; its bottom height and color come from
         * dimension and color resources in the static block below.
         */
        static final CornerRibbonDrawable dividerDrawable = new CornerRibbonDrawable((byte) 0);

        /**
         * Runs once, when MenuAdapter is first loaded, and reads resources through
         * App.getInstance(), so the application instance must exist before any adapter is created.
         */
        static
        {
            int mainDrawerMenuItemDivider = (int) App.getInstance().getResources().getDimension(R.dimen.main_drawer_menu_item_divider_height);
            int mainDrawerMenuItemDivider2 = App.getInstance().getResources().getColor(R.color.main_drawer_menu_divider);
            dividerDrawable.bottomHeight = mainDrawerMenuItemDivider;
            dividerDrawable.bottomColor = mainDrawerMenuItemDivider2;
        }

        List<DrawerMenuItem> items;
        MenuItemClickListener itemClickListener;

        /**
         * Every row uses the same layout, so the view type argument is ignored.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i)
        {
            final Context context = parent.getContext();
            final View v = LayoutInflater.from(context)
                    .inflate(R.layout.main_drawer_menu_item, parent, false);
            final MenuViewHolder menuViewHolder = new MenuViewHolder(v);
            return menuViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos)
        {
            final MenuViewHolder menuViewHolder = (MenuViewHolder) viewHolder;
            final DrawerMenuItem item = items.get(pos);
            menuViewHolder.icon.setImageResource(item.iconRes);
            menuViewHolder.title.setText(item.titleRes);
            // Recycled holders can still carry a previous row's background, so the non-highlighted
            // branch clears it explicitly.
            if (item.highlighted)
            {
                menuViewHolder.itemView.setBackground(dividerDrawable);
            }
            else
            {
                menuViewHolder.itemView.setBackground(null);
            }
            // Each bind creates a new listener that captures this position's item. The adapter's
            // itemClickListener is read at click time, so it can be set or replaced after binding.
            menuViewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final MenuItemClickListener listener = MenuAdapter.this.itemClickListener;
                    if (listener != null)
                    {
                        listener.onItemClick(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public MenuAdapter(List<DrawerMenuItem> items)
        {
            this.items = items;
        }
    }

    static final class MenuViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView title;

        public MenuViewHolder(View itemView)
        {
            super(itemView);
            // Both ids are resolved through the app's R. main_drawer_menu_item must declare
            // matching ids, or icon and title stay null and onBindViewHolder throws.
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Plain data for one row; titleRes also serves as the row's identity in the fragment's click
     * switch.
     */
    static final class DrawerMenuItem
    {
        boolean highlighted;
        int iconRes;
        int titleRes;

        public DrawerMenuItem(int iconRes,
                         int titleRes)
        {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            highlighted = false;
        }

        /**
         * Builds the language row, the one row drawn with the highlight background.
         */
        public DrawerMenuItem()
        {
            iconRes = R.drawable.ic_settings_language;
            titleRes = R.string.settings_option_select_language;
            highlighted = true;
        }
    }

    /**
     * Runs both for user toggles and for the setChecked call in onCreateView; comparing against
     * the stored preference turns the second case into a no-op.
     */
    @OnCheckedChanged(R.id.switch_show_beta_packages)
    public void onShowBetaPackagesChanged(boolean isChecked)
    {
        if (isChecked != AppPrefs.isShowBetaPackages())
        {
            AppPrefs.setShowBetaPackages(isChecked);
            showLoadingResource(R.string.loading);
            // Store data is reloaded once the challenge load finishes, whether or not that load
            // reported an error; the list and the exception are not inspected.
            ChallengeManager.getInstance().loadChallengesFromNetwork(new FindCallback<PFCollage>()
            {
                @Override
                public void done(List<PFCollage> list, ParseException e)
                {
                    StoreManager.getInstance().loadStoreData(-1, false, true);
                }
            });
        }
    }

    /**
     * Success and failure both end the loading indicator started in onShowBetaPackagesChanged; the
     * event contents are not used.
     */
    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event)
    {
        hideLoading();
    }

    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event)
    {
        hideLoading();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister call in onPause, so bus events reach this fragment only while
        // it is resumed.
        App.getEventBus().register(this);
        // Rebuilds the header so that a sign-in or sign-out that happened while the fragment was
        // paused is shown.
        refreshHeader();
    }

    @Override
    public void onPause()
    {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * Replaces the header frame's content with a freshly inflated signed-in or signed-out header
     * and sets the frame's click behavior to match. Inflating with attachToRoot false takes layout
     * params from mHeaderFrame without attaching the view; it is added at the end, after the old
     * header is removed.
     */
    private void refreshHeader()
    {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        signedIn = AccountManager.isLoggedIn();
        final View header;
        if (signedIn)
        {
            header = inflater.inflate(R.layout.frag_main_drawer_header_signed_in,
                    mHeaderFrame,
                    false);
            ParseUser currentUser = ParseUser.getCurrentUser();
            // If the account manager reports signed in but Parse has no current user, the
            // signed-in layout is shown without a name, credits or avatar filled in.
            if (currentUser != null)
            {
                final int credit = AccountManager.getCredit();
                final String parseUsername = currentUser.getUsername();
                String displayName;
                String avatarUrl = null;
                // Facebook takes precedence over Twitter. The stored display name falls back to
                // the Parse username, but the avatar URL has no fallback, so an unlinked account
                // or an unset avatar leaves the image untouched.
                if (ParseFacebookUtils.isLinked(currentUser))
                {
                    displayName = KeyValueStore.getString("facebook-username", parseUsername);
                    avatarUrl = KeyValueStore.getString("facebook-avatar", null);
                }
                else
                if (ParseTwitterUtils.isLinked(currentUser))
                {
                    displayName = KeyValueStore.getString("twitter-username", parseUsername);
                    avatarUrl = KeyValueStore.getString("twitter-avatar", null);
                }
                else
                {
                    displayName = parseUsername;
                }
                TextView username = (TextView) header.findViewById(R.id.profile_name);
                TextView credits = (TextView) header.findViewById(R.id.profile_credits);
                ImageView avatar = (ImageView) header.findViewById(R.id.profile_image);

                username.setText(displayName);
                credits.setText(getString(R.string.credits_format, credit));
                if (!TextUtils.isEmpty(avatarUrl))
                {
                    final ImageRequestBuilder imageRequest = ImageLoader.with(getActivity())
                            .load(avatarUrl);
                    imageRequest.crossFade = true;
                    imageRequest.build().into(avatar, null);
                }
            }
            // The signed-in header does not respond to taps; this also clears any listener set by
            // an earlier signed-out refresh.
            mHeaderFrame.setOnClickListener(null);
        }
        else
        {
            header = inflater.inflate(R.layout.frag_main_drawer_header_not_signed_in,
                    mHeaderFrame,
                    false);
            // While signed out, tapping the header acts like the account row and asks the host to
            // handle account selection.
            mHeaderFrame.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final MainDrawerFragment.MenuCallbacks menuCallbacks = MainDrawerFragment.this.callbacks;
                    if (menuCallbacks != null)
                    {
                        menuCallbacks.onAccountSelected();
                    }
                }
            });
        }
        // Removing the old header first keeps exactly one header in the frame; otherwise each
        // refresh would stack another.
        mHeaderFrame.removeAllViews();
        mHeaderFrame.addView(header);
    }
}
