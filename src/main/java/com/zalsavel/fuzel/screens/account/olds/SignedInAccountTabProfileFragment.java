/*
 * newInstance packs the sign-out flag and reason as arguments. onCreateView binds the views, sets
 * the sign-out state from those arguments and routes the three buttons to the host activity or to
 * a new screen. onResume then refills the name, email, credits and avatar from the current Parse
 * user and the stored linked-account values. updateProfileViews writes to fields that onCreateView
 * assigns, so it relies on the lifecycle running onResume after the view exists.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.zalsavel.common.accounts.BaseAccountActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.restore_purchases.RestorePurchasesActivity;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;

import unnamed.AccountManager;
import unnamed.ImageLoader;
import unnamed.ImageRequestBuilder;
import unnamed.KeyValueStore;

/**
 * Profile tab of the account screen: the signed-in user (as the Facebook or Twitter profile for
 * linked accounts), the credit balance, the ways to get credits and restore purchases, and
 * sign-out. Sign-out is disabled while the caller says a collage uses purchased items, and the
 * reason is shown instead.
 */
public class SignedInAccountTabProfileFragment extends BaseNABFragment {

  ImageView mProfileImageView;
  TextView mProfileNameView;
  TextView mProfileEmailView;
  TextView mCreditsTextView;
  TextView mSignOutReasonView;
  View mSignOutButton;

  public static SignedInAccountTabProfileFragment newInstance(boolean signOutDisabled, String signOutReason) {
    SignedInAccountTabProfileFragment fragment = new SignedInAccountTabProfileFragment();
    Bundle args = new Bundle();
    args.putBoolean("sign-out-disabled", signOutDisabled);
    args.putString("sign-out-reason", signOutReason);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_signed_in_profile_tab, container, false);
    mProfileImageView = (ImageView) view.findViewById(R.id.profile_image);
    mProfileNameView = (TextView) view.findViewById(R.id.profile_name);
    mProfileEmailView = (TextView) view.findViewById(R.id.profile_email);
    mCreditsTextView = (TextView) view.findViewById(R.id.txt_credits);
    mSignOutReasonView = (TextView) view.findViewById(R.id.txt_sign_out_reason);
    mSignOutButton = view.findViewById(R.id.btn_sign_out);

    // Missing arguments mean sign-out stays enabled with no reason. The reason shows only when
    // sign-out is disabled and the text is non-empty, e.g. disabled with an empty reason leaves
    // the button disabled and the reason hidden.
    boolean signOutDisabled = getArguments() != null && getArguments().getBoolean("sign-out-disabled");
    String signOutReason = getArguments() != null ? getArguments().getString("sign-out-reason") : null;
    mSignOutButton.setEnabled(!signOutDisabled);
    mSignOutReasonView.setVisibility(signOutDisabled && !TextUtils.isEmpty(signOutReason) ? View.VISIBLE : View.GONE);
    // The text is set even while the view is hidden, and a null reason clears it.
    mSignOutReasonView.setText(signOutReason);

    mSignOutButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // The instanceof check makes the tap do nothing when the fragment is detached (getActivity
        // is null) or when the host activity has no logOut.
        if (activity instanceof BaseAccountActivity) {
          ((BaseAccountActivity) activity).logOut();
        }
      }
    });
    view.findViewById(R.id.btn_get_credits).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FZBaseAccountActivity) {
          ((FZBaseAccountActivity) activity).showEarnCredits();
        }
      }
    });
    view.findViewById(R.id.btn_restore_purchases).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Opens the restore screen as a separate activity. Nothing comes back to this tab, but
        // onResume refreshes the profile on return.
        startActivity(new Intent(getActivity(), RestorePurchasesActivity.class));
      }
    });
    return view;
  }

  @Override public void onResume() {
    super.onResume();
    // Credits may have changed on the screens opened from here.
    updateProfileViews();
  }

  public final void updateProfileViews() {
    ParseUser user = ParseUser.getCurrentUser();
    // Returns early when nobody is signed in or the fragment is not active, leaving the earlier
    // values on screen.
    if (!isActive() || user == null) return;
    String username = user.getUsername();
    String email = user.getEmail();
    String imageUrl = null;
    // Facebook takes priority when both accounts are linked. Its stored email replaces the Parse
    // one and becomes null if none was stored, while a Twitter link keeps the Parse email.
    if (ParseFacebookUtils.isLinked(user)) {
      username = KeyValueStore.getString("facebook-username", username);
      email = KeyValueStore.getString("facebook-email", null);
      imageUrl = KeyValueStore.getString("facebook-avatar", null);
    } else if (ParseTwitterUtils.isLinked(user)) {
      username = KeyValueStore.getString("twitter-username", username);
      imageUrl = KeyValueStore.getString("twitter-avatar", null);
    }
    mProfileNameView.setText(username);
    mProfileEmailView.setText(email);
    // The current credit count fills the format argument of msg_current_credits.
    mCreditsTextView.setText(getString(R.string.msg_current_credits, AccountManager.getCredit()));
    // With no avatar URL the image view is not cleared, so it keeps whatever it showed before.
    if (!TextUtils.isEmpty(imageUrl)) {
      ImageRequestBuilder request = ImageLoader.with(getActivity()).load(imageUrl);
      request.build().into(mProfileImageView, null);
    }
  }
}
