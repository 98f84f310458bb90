/*
 * Drives the app's home screen: a slide show of current challenges, the user's collage list, three
 * horizontal rows of store banners, and an optional row of native ads, plus buttons that open the
 * challenge browser or the photo picker. onCreateView inflates and binds the layout, sets up the
 * rows and builds the collage listener. onActivityCreated requests challenge data and starts the
 * template unpack task if the unpacked preference is not yet set. onResume restarts the slide show
 * and loads banners, collages and ads, and onPause stops the slide show and the ad timer. Banner
 * data is read from the StoreManager singleton, either right away or when a LoadSuccessEvent
 * arrives on the event bus, which the fragment listens to only between onStart and onStop.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.FuzelPhotoPickerActivity;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_browser.ChallengeBrowserActivity;
import com.zalsavel.fuzel.screens.components.MyCollageListView;
import com.zalsavel.fuzel.screens.components.SlideShowView;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.zalsavel.fuzel.store.data.PFHomeBanner;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.CollageTemplate;
import unnamed.ContextAsyncTask;
import unnamed.DeepLinkRouter;
import unnamed.AppPrefs;
import unnamed.ChallengeManager;
import unnamed.FeaturedBannerAdapter;
import unnamed.FileCleanup;
import unnamed.FuzelManager;
import unnamed.HomeAdAdapter;
import unnamed.LoadSuccessEvent;
import unnamed.Logger;
import unnamed.MainBannerAdapter;
import unnamed.NativeAdItem;
import unnamed.StoreManager;
import unnamed.SubBannerAdapter;
import com.squareup.otto.Subscribe;
import unnamed.TemplateInstaller;
import unnamed.ToolRegistry;
import unnamed.Analytics;
import unnamed.AdConfig;

public class HomeFragment extends BaseNABFragment
{
   @Bind(R.id.scroll_view) ScrollView mScrollView;

   @Bind(R.id.slide_show) public SlideShowView mSlideShowView;

   @Bind(R.id.collage_list_view) MyCollageListView mMyCollageListView;

   @Bind(R.id.main_banner_listview) RecyclerView mMainBannerListView;

   @Bind(R.id.sub_banner_listview) RecyclerView mSubBannerListView;

   @Bind(R.id.featured_banner_listview) RecyclerView mFeaturedBannerListView;

   @Bind(R.id.main_banner_container) ViewGroup mMainBannerContainer;

   @Bind(R.id.sub_banner_container) ViewGroup mSubBannerContainer;

   @Bind(R.id.featured_banner_container) ViewGroup mFeaturedBannerContainer;

   @Bind(R.id.ad_container) View mAdContainer;

   @Bind(R.id.ad_listview) RecyclerView mAdListView;

   @Bind(R.id.divider1) View mDivider1;

   @Bind(R.id.progress_ads) ProgressBar mAdsProgressBar;

   @Bind(R.id.progress_main_banners) ProgressBar mMainBannersProgressBar;

   @Bind(R.id.progress_sub_banners) ProgressBar mSubBannersProgressBar;

   @Bind(R.id.progress_featured_banners) ProgressBar mFeaturedBannersProgressBar;

   /**
    * Each banner adapter is replaced by a new one whenever loadBanners finds at least one banner
    * of its type.
    */
   private MainBannerAdapter mMainBannerAdapter;

   private SubBannerAdapter mSubBannerAdapter;

   private FeaturedBannerAdapter mFeaturedBannerAdapter;

   /**
    * Created in onCreateView and nulled in onDestroyView, so loadFuzels in onResume receives the
    * listener built for the current view.
    */
   private FuzelManager.AllFuzelsListener mCollageCallback;

   private View mRootView;

   private HomeAdAdapter mAdAdapter;

   /**
    * Created in onCreate, before onResume and onPause use it to post and remove mAdRefreshTask. It
    * holds the fragment only through a weak reference.
    */
   private FragmentHandler mHandler;

   /**
    * Reposts itself every discoveryNativeAdsAutoSliding milliseconds while that value is positive.
    * For example, 5000 makes it run every 5 s until onPause removes it, and 0 stops the chain
    * after one run.
    */
   private Runnable mAdRefreshTask = new Runnable()
   {
      @Override
      public void run()
      {
         // Removing pending copies first keeps at most one instance queued, even when onResume has
         // also posted it.
         mHandler.removeCallbacks(this);
         long timeout = AdConfig.getInstance().discoveryNativeAdsAutoSliding;
         if (timeout > 0)
         {
            mHandler.postDelayed(this, timeout);
         }
      }
   };

   /**
    * Turns each loaded challenge into a slide whose label is the collage's object id.
    * openCurrentChallenge later reads that label back as the challenge id.
    */
   private FindCallback<PFCollage> mChallengesCallback = new FindCallback<PFCollage>()
   {
      @Override
      public void done(final List<PFCollage> slides, final ParseException e)
      {
         // On failure only a log entry is written, and the slide show keeps whatever items it
         // already had.
         if (e != null)
         {
            Logger.logDebugWithError("Challenge", "Loading challenges failed", e);
         }
         else
         {
            List<SlideShowView.SlideItem> items =
               new ArrayList<>(slides.size());
            for (PFCollage slide : slides)
            {
               SlideShowView.SlideItem item = new SlideShowView.SlideItem();
               item.label = slide.getObjectId();
               item.imageUrl = slide.getPreviewUrl();
               items.add(item);
            }

            // The network result can arrive after the view fields have been cleared, so slides are
            // applied only while the slide show view is still set.
            if (mSlideShowView != null)
            {
               mSlideShowView.setItems(items);
               mSlideShowView.startSlideShow();
            }
         }
      }
   };

   /**
    * Only logs how many past challenges came back. The list itself is not kept.
    */
   private FindCallback<PFCollage> mPastChallengesCallback = new FindCallback<PFCollage>()
   {
      @Override
      public void done(final List<PFCollage> list, final ParseException e)
      {
         if (e != null)
         {
            Logger.logDebugWithError("Challenge","Could not fetch past challenges" ,e);
         } else
         {
            Crashlytics.log(Log.DEBUG, "Challenge", "Number of past challenges: " + list.size());
         }
      }
   };

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      mHandler = new FragmentHandler(this);
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

   }

   @Override
   public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState)
   {
      // attachToRoot is false because the fragment manager adds the returned view to container
      // itself.
      mRootView = inflater.inflate(R.layout.frag_home, container, false);

      //Inject view bindings
      ButterKnife.bind(this, mRootView);

      //Attach listener
      mMyCollageListView.setOnViewInteractionListener(mCollageListListener);

      //Attach listener for slide show
      mSlideShowView.setOnViewInteractionListener(mSlideShowListener);

      //Setup banner layouts
      mMainBannerListView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
      // setHasFixedSize tells RecyclerView that adapter changes never change the list's own size,
      // so item updates don't trigger a relayout of the row. The same holds for the other three
      // rows.
      mMainBannerListView.setHasFixedSize(true);

      //Setup ad layouts
      mAdListView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
      mAdListView.setHasFixedSize(true);

      //Setup sub banner layouts
      mSubBannerListView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
      mSubBannerListView.setHasFixedSize(true);

      //Setup featured banner layouts
      mFeaturedBannerListView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
      mFeaturedBannerListView.setHasFixedSize(true);


      // Let the scroll view take focus before its children and on touch
      mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
      mScrollView.setFocusable(true);
      mScrollView.setFocusableInTouchMode(true);
      // Touching the scroll view takes focus from whichever child holds it. Returning false leaves
      // the event unconsumed, so scrolling still works.
      mScrollView.setOnTouchListener(new View.OnTouchListener()
      {
         public boolean onTouch(View v, MotionEvent event)
         {
            v.requestFocusFromTouch();
            return false;
         }
      });

      //Prepare ads
      if (!AdConfig.getInstance().isHomeNativeAdsEnabled())
      {
         mAdContainer.setVisibility(View.GONE);
      }
      else
      {
         mAdContainer.setVisibility(View.VISIBLE);
         loadAds();
      }

      //Callbacks
      mCollageCallback = new FuzelManager.AllFuzelsListener()
      {
         @Override
         public void onLoaded(List<CollageTemplate> fuzels)
         {
            if (isAdded())
            {
               if (fuzels != null && fuzels.size() != 0)
               {
                  mMyCollageListView.setVisibility(View.VISIBLE);
                  mDivider1.setVisibility(View.VISIBLE);
                  mMyCollageListView.setFuzelList(fuzels);
               }
               else
               {
                  mMyCollageListView.setVisibility(View.GONE);
                  mDivider1.setVisibility(View.GONE);
               }
            }
         }

         @Override
         public void onFailed(Throwable error)
         {
            if (isAdded())
            {
               mMyCollageListView.setVisibility(View.GONE);
               mDivider1.setVisibility(View.GONE);
            }
         }
      };


      return mRootView;
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();

      // Dropped together with the view, so this listener is not kept once the view it updates has
      // been destroyed.
      mCollageCallback = null;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Both callbacks are used only by onActivityCreated, so they are cleared once the fragment
      // itself is destroyed.
      mChallengesCallback = null;
      mPastChallengesCallback = null;
   }

   @Override
   public void onActivityCreated(final Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Both requests are sent each time onActivityCreated runs, so a recreated activity loads the
      // challenges again.
      ChallengeManager.getInstance().loadChallengesFromNetwork(mChallengesCallback);
      ChallengeManager.getInstance().loadPastChallenges(mPastChallengesCallback);

      // The task sets the unpacked flag only after installTemplates returns. A run that fails
      // therefore leaves the flag unset, and the next onActivityCreated starts the task again.
      if (!AppPrefs.isAssetUnpacked())
      {
         new UnpackAssetsTask(this).executeCompat(new Void[0]);
      }

   }

   @Override
   public void onResume()
   {
      super.onResume();

      //Start slide show
      mSlideShowView.startSlideShow();

      // A null list means the store has not loaded yet. loadStoreData is requested, and the rows
      // fill in later through onStoreLoadSuccessful. An empty list skips the request, and
      // loadBanners returns at once, leaving the progress bars showing.
      List<PFHomeBanner> homeBanners = StoreManager.getInstance().homeBanners;
      if (homeBanners == null)
      {
         StoreManager.getInstance().loadStoreData(-1, false, false);
      }
      else
      {
         loadBanners();
      }

      FuzelManager.getInstance().loadFuzels(mCollageCallback);

      if (AdConfig.getInstance().isHomeNativeAdsEnabled())
      {
         // Remove before post, so repeated resumes never stack more than one pending refresh.
         mHandler.removeCallbacks(mAdRefreshTask);
         long timeout = AdConfig.getInstance().discoveryNativeAdsAutoSliding;
         if (timeout > 0)
         {
            mHandler.postDelayed(mAdRefreshTask, timeout);
         }
      }

      if (mAdContainer != null)
      {
         if (!AdConfig.getInstance().isHomeNativeAdsEnabled())
         {
            mAdContainer.setVisibility(View.GONE);
         }
         else
         {
            mAdContainer.setVisibility(View.VISIBLE);
            // Ads are built only while mAdAdapter is unset. If loadAds found no ads, the adapter
            // stays null and the next resume tries again, first creating the activity's ad loader
            // if it has none.
            if (mAdAdapter == null)
            {
               BaseNABActivity activity = (BaseNABActivity)getActivity();
               if (activity.nativeAdLoader == null)
               {
                  activity.initNativeAdManager();
                  if (activity.nativeAdLoader != null)
                  {
                     activity.nativeAdLoader.resume();
                  }
               }
               loadAds();
            }
         }
      }


   }

   @Override
   public void onPause()
   {
      super.onPause();

      //Stop slide show
      SlideShowView slideShow = mSlideShowView;
      // Stops the slide show directly: clears its running flag, cancels both animators if present
      // and removes the pending slide runnable. onResume restarts it with startSlideShow.
      slideShow.running.set(false);
      if (slideShow.fadeAnimator != null)
      {
         slideShow.fadeAnimator.cancel();
      }
      if (slideShow.zoomAnimator != null)
      {
         slideShow.zoomAnimator.cancel();
      }
      slideShow.removeCallbacks(slideShow.slideRunnable);

      if (AdConfig.getInstance().isHomeNativeAdsEnabled())
      {
         mHandler.removeCallbacks(mAdRefreshTask);
      }

   }

   @Override
   public void onStart()
   {
      super.onStart();
      // Registered from onStart and unregistered in onStop, so onStoreLoadSuccessful fires only
      // while the fragment is started.
      App.getEventBus().register(this);
   }

   @Override
   public void onStop()
   {
      // Clears the collage list's static thumbnail cache each time the fragment stops.
      MyCollageListView.clearThumbnailCache();
      App.getEventBus().unregister(this);
      super.onStop();
   }

   /**
    * Called by the event bus when the store finishes loading. It rebuilds the banner rows from
    * StoreManager's homeBanners.
    */
   @Subscribe
   public void onStoreLoadSuccessful(LoadSuccessEvent event)
   {
      loadBanners();
   }

   /**
    * Prefers the ads already held by the activity's loader and falls back to the config's
    * nativeAds. If both are null or empty, the container is hidden. For example, a loader with 0
    * ads and a config with 3 gives an adapter of 3 config ads.
    */
   public void loadAds()
   {
      if (!AdConfig.getInstance().isHomeNativeAdsEnabled())
      {
         mAdContainer.setVisibility(View.GONE);
         return;
      }

      List<NativeAdItem> nativeAdItems = null;
      BaseNABActivity activity = (BaseNABActivity)getActivity();

      if (activity.nativeAdLoader != null)
      {
         nativeAdItems = activity.nativeAdLoader.ads;
      }
      if (nativeAdItems == null || nativeAdItems.size() == 0)
      {
         nativeAdItems = AdConfig.getInstance().nativeAds;
      }
      if (nativeAdItems == null || nativeAdItems.size() == 0)
      {
         mAdContainer.setVisibility(View.GONE);
         return;
      }

      mAdAdapter = new HomeAdAdapter(getActivity(), nativeAdItems);
      mAdListView.setAdapter(mAdAdapter);
      BaseNABActivity adActivity = (BaseNABActivity)getActivity();
      if (adActivity.nativeAdLoader != null)
      {
         // The loader holds the adapter only through a weak reference, so as its listener it does
         // not keep the adapter and its views alive.
         adActivity.nativeAdLoader.listenerRef = new WeakReference<>(mAdAdapter);
      }

      mAdContainer.setVisibility(View.VISIBLE);
      // The progress bar is hidden only on this path. On the empty paths above, the whole
      // container is hidden instead.
      mAdsProgressBar.setVisibility(View.GONE);
   }

   /**
    * Splits homeBanners by getBannerType into "main", "sub" and "featured" rows, keeping their
    * order and skipping any other type. Each row gets a new adapter and is shown, or is hidden
    * when it has no banners. For example, types [main, featured, main] give two main banners, a
    * hidden sub row and one featured banner. A null or empty list returns without changing any
    * visibility.
    */
   public void loadBanners()
   {
      List<PFHomeBanner> homeBanners = StoreManager.getInstance().homeBanners;
      if (homeBanners == null || homeBanners.size() == 0)
      {
         return;
      }

      //Main banners
      List<PFHomeBanner> mainBanners = new ArrayList<>();
      for (PFHomeBanner banner : homeBanners)
      {
         if (banner.getBannerType().equals("main"))
         {
            mainBanners.add(banner);
         }
      }
      if (mainBanners.size() > 0)
      {
         mMainBannerAdapter = new MainBannerAdapter(mainBanners);
         mMainBannerAdapter.listener = new MainBannerAdapter.MainBannerClickListener()
         {
            @Override public void onBannerClick(PFHomeBanner banner)
            {
               String action = banner.getAction();
               // Main and featured banners open their action unchanged through DeepLinkRouter.
               DeepLinkRouter.getInstance().open(getActivity(), action);
            }
         };
         mMainBannerListView.setAdapter(mMainBannerAdapter);
         mMainBannerContainer.setVisibility(View.VISIBLE);
         mMainBannersProgressBar.setVisibility(View.GONE);
      }
      else
      {
         mMainBannerContainer.setVisibility(View.GONE);
      }

      //Sub banners
      List<PFHomeBanner> subBanners = new ArrayList<>();
      for (PFHomeBanner banner : homeBanners)
      {
         if (banner.getBannerType().equals("sub"))
         {
            subBanners.add(banner);
         }
      }
      if (subBanners.size() > 0)
      {
         mSubBannerAdapter = new SubBannerAdapter(subBanners);
         mSubBannerAdapter.listener = new SubBannerAdapter.SubBannerClickListener()
         {
            @Override public void onBannerClick(PFHomeBanner banner)
            {
               // Appends the URL-encoded name as a "modifiedName" parameter joined with '&', or with
               // '?' to an action without a query. For example, the name "My Pics" adds
               // "&modifiedName=My+Pics".
               String action;
               try
               {
                  action = banner.getAction() + (banner.getAction().contains("?") ? "&" : "?") + "modifiedName=" + URLEncoder.encode(banner.getName(), "UTF-8");
               }
               catch (UnsupportedEncodingException e)
               {
                  // Every Java platform must support UTF-8, so this branch only satisfies the
                  // checked exception. It falls back to the plain action.
                  action = banner.getAction();
               }
               DeepLinkRouter.getInstance().open(getActivity(), action);
            }
         };
         mSubBannerListView.setAdapter(mSubBannerAdapter);
         mSubBannerContainer.setVisibility(View.VISIBLE);
         mSubBannersProgressBar.setVisibility(View.GONE);
      }
      else
      {
         mSubBannerContainer.setVisibility(View.GONE);
      }

      //Featured banners
      List<PFHomeBanner> featuredBanners = new ArrayList<>();
      for (PFHomeBanner banner : homeBanners)
      {
         if (banner.getBannerType().equals("featured"))
         {
            featuredBanners.add(banner);
         }
      }
      if (featuredBanners.size() > 0)
      {
         mFeaturedBannerAdapter = new FeaturedBannerAdapter(featuredBanners);
         mFeaturedBannerAdapter.listener = new FeaturedBannerAdapter.FeaturedBannerClickListener()
         {
            @Override public void onBannerClick(PFHomeBanner banner)
            {
               String action = banner.getAction();
               DeepLinkRouter.getInstance().open(getActivity(), action);
            }
         };
         mFeaturedBannerListView.setAdapter(mFeaturedBannerAdapter);
         mFeaturedBannerContainer.setVisibility(View.VISIBLE);
         mFeaturedBannersProgressBar.setVisibility(View.GONE);
      }
      else
      {
         mFeaturedBannerContainer.setVisibility(View.GONE);
      }
   }

   @OnClick(R.id.btn_check_out_challenge)
   public void onButtonCheckOutChallengeClick()
   {
      openCurrentChallenge();
   }

   private void openCurrentChallenge()
   {
      SlideShowView.SlideItem item = mSlideShowView.getCurrentItem();
      // The slide label holds the challenge's object id. When the show has no current item, null
      // is passed on as the challenge id.
      String challengeId = (item != null ? item.label : null);
      openChallenge(challengeId);
   }

   public void openChallenge(final String challengeId)
   {
      Intent intent = new Intent(getActivity(), ChallengeBrowserActivity.class);
      intent.putExtra("challengeID", challengeId);
      // The request code is 3456. onActivityResult only forwards the result to super.
      startActivityForResult(intent, 3456);
   }

   public void openCollage(
      final int initialPosition,
      final CollageTemplate editedFuzel,
      final boolean afterFuzelCreated)
   {
      // "edited-fuzel" may be null, as it is when opened from the collage list.
      Intent intent = new Intent(getActivity(), MyCollageActivity.class);
      intent.putExtra("initial-pos", initialPosition);
      intent.putExtra("after-fuzel-created", afterFuzelCreated);
      intent.putExtra("edited-fuzel", editedFuzel);
      startActivity(intent);
   }

   SlideShowView.OnViewInteractionListener mSlideShowListener =
      new SlideShowView.OnViewInteractionListener()
      {
         @Override
         public void onViewInteraction()
         {
            openCurrentChallenge();
         }
      };

   MyCollageListView.ItemClickListener mCollageListListener
      = new MyCollageListView.ItemClickListener()
   {
      @Override
      public void onItemClick(int position)
      {
         // Tapping a collage opens the collage screen at that list position, with no edited
         // collage and not as a follow-up to creating one.
         openCollage(position, null /* editedFuzel */, false /* afterFuzelCreated */);
      }
   };

   @OnClick(R.id.fab_new_collage)
   public void onFabNewCollageClick()
   {
      final Activity activity = getActivity();
      // Ignores the tap when the fragment is detached or its activity is finishing, so no event is
      // tracked and nothing is started.
      if (activity != null && !activity.isFinishing())
      {
         Analytics.getInstance().trackEvent("UX",
            "Create new collage",
            "Create new collage");

         FileCleanup.resetPending();

         Intent intent = new Intent(activity, FuzelPhotoPickerActivity.class);
         intent.putExtra("pick-mode", 1);
         intent.putExtra("open-mode", 1);
         startActivity(intent);
      }
   }

   /**
    * Holds the fragment only weakly, so queued messages don't keep it alive. A message is dropped
    * when the fragment is gone or isActive returns false.
    */
   static final class FragmentHandler extends Handler
   {
      WeakReference<HomeFragment> fragmentRef;

      public FragmentHandler(final HomeFragment fragment)
      {
         fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      public void handleMessage(final Message msg)
      {
         HomeFragment fragment = fragmentRef.get();
         if (fragment == null || !fragment.isActive())
         {
            return;
         }

         switch (msg.what)
         {
            default:
               break;
         }

         super.handleMessage(msg);
      }
   }

   /**
    * Installs the bundled templates on a background thread and then sets the unpacked preference.
    * The loading overlay, tool loading and error toast are each gated on the
    * isContextAlive(getContext()) check.
    */
   static final class UnpackAssetsTask extends ContextAsyncTask<HomeFragment, Void, Void, Void>
   {
      public UnpackAssetsTask(final HomeFragment context)
      {
         super(context);
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         if (!isContextAlive(getContext()))
         {
            getContext().showLoadingResource(R.string.loading_unpack_asset);
         }
      }

      @Override
      public Void runInBackground(final Void[] params) throws Exception
      {
         // markAssetUnpacked follows installTemplates, so if installation throws, the flag stays
         // unset.
         TemplateInstaller.installTemplates(getContext().getActivity());
         AppPrefs.markAssetUnpacked();
         return null;
      }

      @Override
      public void onSuccess(final Void aVoid)
      {
         super.onSuccess(aVoid);
         if (!isContextAlive(getContext()))
         {
            getContext().hideLoading();
            // Tools are loaded only after the templates have been installed.
            ToolRegistry.getInstance().loadTools();
         }
      }

      @Override
      public void onError(final Throwable e)
      {
         super.onError(e);
         if (!isContextAlive(getContext()))
         {
            getContext().hideLoading();
            BaseNABFragment fragment = getContext();
            String message = fragment.getString(R.string.toast_unpack_error);
            Activity activity = fragment.getActivity();
            // The toast is shown only while the activity exists and is not finishing.
            if (activity != null && !activity.isFinishing())
            {
               Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
         }
      }
   }
}
