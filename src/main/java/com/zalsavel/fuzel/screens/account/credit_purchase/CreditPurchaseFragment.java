/*
 * Shows the signed-in user's profile, current credits and the prices of three credit packs, and
 * forwards taps to a host listener. After inflation and binding, profile views are filled at once,
 * and prices arrive later from remote config. Each async callback checks isActive before touching
 * views. refreshCredits reloads the user, tells the host activity to refresh account info, then
 * repaints the profile. updateProfileViews picks the name, email and avatar source from the linked
 * account type.
 */
package com.zalsavel.fuzel.screens.account.credit_purchase;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;
import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import unnamed.AccountManager;
import unnamed.ImageLoader;
import unnamed.ImageRequestBuilder;
import unnamed.ParseHelper;
import unnamed.KeyValueStore;

public class CreditPurchaseFragment extends BaseNABFragment {

    /**
     * These fields are filled by the generated view binder during ButterKnife.bind and are nulled
     * again on unbind.
     */
    @Bind(R.id.profile_image) ImageView mProfileImageView;
    @Bind(R.id.profile_name) TextView mProfileNameView;
    @Bind(R.id.profile_email) TextView mProfileEmailView;
    @Bind(R.id.txt_credits_199) TextView mCredit199TextView;
    @Bind(R.id.txt_credits_499) TextView mCredit499TextView;
    @Bind(R.id.txt_credits_699) TextView mCredit699TextView;
    @Bind(R.id.txt_credits) TextView mCreditsTextView;

    /**
     * The host activity sets this directly. While it is null, taps on cards and the offers button
     * do nothing.
     */
    PurchaseListener listener;

    public static CreditPurchaseFragment newInstance() {
        return new CreditPurchaseFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.frag_credit_purchase, container, false);
        ButterKnife.bind(this, view);
        // Profile and credits are shown right away. Price labels keep their layout text until the
        // config callback fills them.
        updateProfileViews();

        ParseHelper.fetchConfig(new ConfigCallback() {
            @Override
            public void done(final ParseConfig config, final ParseException e) {
                // If the config fetch fails, config is null and the prices stay unchanged.
                // isActive prevents writes to views of a fragment no longer shown.
                if (isActive() && config != null) {
                    // The Number is appended after a dollar sign. For example, 1.99 displays as
                    // "$1.99", and an integer 2 as "$2".
                    mCredit199TextView.setText("$" + config.getNumber("android199Credits"));
                    mCredit499TextView.setText("$" + config.getNumber("android499Credits"));
                    mCredit699TextView.setText("$" + config.getNumber("android699Credits"));
                }
            }
        });
        return view;
    }

    @OnClick(R.id.card_199)
    public void onCard199Click() {
        if (listener != null) listener.onPack199Selected();
    }

    @OnClick(R.id.card_499)
    public void onCard499Click() {
        if (listener != null) listener.onPack499Selected();
    }

    @OnClick(R.id.card_699)
    public void onCard699Click() {
        if (listener != null) listener.onPack699Selected();
    }

    @OnClick(R.id.btn_check_out_offers)
    public void onCheckOutOffersButtonClick() {
        if (listener != null) listener.onCheckOutOffersSelected();
    }

    // Reloads the user and refreshes the shown credits once done
    public final void refreshCredits() {
        // hideLoading runs inside the isActive branch, after the profile views have been redrawn.
        showLoading();
        AccountManager.fetchUserIfUpdated(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject parseObject, final ParseException e) {
                if (isActive()) {
                    final FragmentActivity activity = getActivity();
                    // Account info is refreshed only when the host is an FZBaseAccountActivity.
                    // Other hosts just get the profile repaint.
                    if (activity instanceof FZBaseAccountActivity) {
                        ((FZBaseAccountActivity) activity).refreshAccountInfo();
                    }
                    updateProfileViews();
                    hideLoading();
                }
            }
        });
    }

    public final void updateProfileViews() {
        // This returns before any view access, so it can be called from the activity or callbacks
        // at any time.
        if (!isActive()) return;
        final ParseUser user = ParseUser.getCurrentUser();
        final int credit = AccountManager.getCredit();
        // These start as null, so with no current user the name and email are cleared and no
        // avatar is loaded.
        String username = null;
        String email = null;
        String imageUrl = null;
        if (user != null) {
            username = user.getUsername();
            email = user.getEmail();
            // Facebook is checked before Twitter. For Facebook, the stored username falls back to
            // the Parse username, and the email becomes null if none was stored. For Twitter, the
            // Parse email is kept.
            if (ParseFacebookUtils.isLinked(user)) {
                username = KeyValueStore.getString("facebook-username", user.getUsername());
                email = KeyValueStore.getString("facebook-email", null);
                imageUrl = KeyValueStore.getString("facebook-avatar", null);
            } else if (ParseTwitterUtils.isLinked(user)) {
                username = KeyValueStore.getString("twitter-username", user.getUsername());
                imageUrl = KeyValueStore.getString("twitter-avatar", null);
            }
        }
        // The credit count is formatted into a string resource, so the wording comes from
        // resources.
        mCreditsTextView.setText(getString(R.string.msg_current_credits, credit));
        mProfileNameView.setText(username);
        mProfileEmailView.setText(email);
        // Without an avatar URL the image view is not touched, so it keeps whatever it showed
        // before.
        if (!TextUtils.isEmpty(imageUrl)) {
            final ImageRequestBuilder request = ImageLoader.with(getActivity()).load(imageUrl);
            request.skipCache = true;
            request.build().into(mProfileImageView, null);
        }
    }

    /**
     * The host activity implements this: one callback for each pack card and one for the offers
     * button.
     */
    public interface PurchaseListener {
        void onPack199Selected();
        void onPack499Selected();
        void onPack699Selected();
        void onCheckOutOffersSelected();
    }
}
