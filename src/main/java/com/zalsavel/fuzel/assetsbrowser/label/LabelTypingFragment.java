/*
 * Shows a full-screen editor for a label's text, with a live label preview that follows the typed
 * text, and returns the edited item to a weakly held callback. newInstance packs the source item,
 * the tapped item's screen rect and its sizes into arguments; onCreate unpacks them, and
 * onCreateContentView lays out the preview and places a snapshot image at the tapped rect. Each
 * text change posts a delayed message to TypingHandler, which strips newlines, trims the text,
 * updates the preview and treats a trailing newline as done. complete hands back the item and
 * position, while dismiss first slides the snapshot back to its origin with animateTransition.
 */
package com.zalsavel.fuzel.assetsbrowser.label;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;
import com.zalsavel.fuzel.screens.components.BackKeyEditText;
import com.zalsavel.fuzel.screens.components.LabelAssetItemView;

import java.lang.ref.WeakReference;

import unnamed.AssetTitles;
import unnamed.SharedBitmapLoader;
import unnamed.ImageRequest;
import unnamed.LabelTextItem;
import unnamed.PhotoSelection;
import unnamed.TextItem;

/**
 * The back key, the up button, the toolbar done item and the IME done action all end in either
 * dismiss or complete.
 */
public class LabelTypingFragment extends BaseActionBarFragment {
    private static final String ASSET_ITEM = "label-typing-fragment-asset-item";
    private static final String PAGER_INDEX = "label-typing-fragment-pager-index";
    private static final String POSITION = "label-typing-fragment-position";
    private static final String ITEM_WIDTH = "label-typing-fragment-item-width";
    private static final String ITEM_HEIGHT = "label-typing-fragment-item-height";
    private static final String HORIZONTAL_PADDING = "label-typing-fragment-horizontal-item-padding";
    private static final String VERTICAL_PADDING = "label-typing-fragment-vertical-item-padding";
    private static final String STARTING_ANIM_DONE = "label-typing-fragment-starting-anim-done";
    private static final String ANIM_GLOBAL_RECT_LEFT = "label-typing-fragment-anim-global-left";
    private static final String ANIM_GLOBAL_RECT_TOP = "label-typing-fragment-anim-global-top";
    private static final String ANIM_GLOBAL_RECT_RIGHT = "label-typing-fragment-anim-global-right";
    private static final String ANIM_GLOBAL_RECT_BOTTOM = "label-typing-fragment-anim-global-bottom";
    private static final String ANIM_CREATE_NEW_LABEL = "label-typing-fragment-anim-create-new-label";
    private static final String EXTRA_TOP_PADDING = "label-typing-fragment-extra-top-padding";

    /**
     * Set from copy() on the argument item; complete returns this object.
     */
    private PhotoSelection assetItem;
    private int position;
    private String labelText;
    /**
     * When true the editor starts empty; when false it loads the thumbnail's existing text and
     * puts the cursor at the end.
     */
    private boolean createNewLabel = true;
    /**
     * Gates dismiss so that its exit animation starts only once; dismiss sets it to false and
     * AnimationEndRunnable sets it back to true.
     */
    private boolean backKeyPropagatable = true;
    /**
     * toggleSoftInputFromWindow toggles, so a second call would hide the keyboard; this flag stops
     * that, and onPause resets it so that onResume shows the keyboard again.
     */
    private boolean keyboardShown = false;
    /**
     * Turned off while TypingHandler writes cleaned text back, so that its own setText does not
     * post another adjust message.
     */
    private boolean textWatcherEnabled = true;

    private int itemWidth, itemHeight;
    private int horizontalPadding, verticalPadding;
    private int extraTopPadding;
    /**
     * The tapped item's rect, shifted down by extraTopPadding.
     */
    private Rect animGlobalRect;

    /**
     * Set only by newInstance and never saved in the arguments, so it is null on a recreated
     * fragment.
     */
    private Bitmap animBitmap;

    /**
     * Created only on a fresh start; a null value also tells onCreateContentView to skip view
     * setup for a restored instance.
     */
    private Handler typingHandler;

    protected static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    @Bind(R.id.edit_text)
    BackKeyEditText mEditText;

    @Bind(R.id.label_item)
    LabelAssetItemView mLabelView;

    @Bind(R.id.anim_imageview)
    ImageView mAnimImageView;

    @Bind(R.id.root_view)
    RelativeLayout mRootView;

    private TextWatcher textWatcher;

    /**
     * Weak so that the fragment never keeps its callback alive; every use checks both the
     * reference and get() for null, and onDestroy clears it.
     */
    WeakReference<LabelTypingCallback> listenerRef;

    /**
     * Read by the bitmap-loaded listener so that onLabelLoaded is reported only before the entry
     * animation has finished.
     */
    boolean startingAnimDone;
    private BackKeyEditText.BackKeyListener backKeyListener = new BackKeyEditText.BackKeyListener() {
        @Override
        public void onBackKey() {
            // Runs dismiss on the UI thread 200 ms after the edit text reports the back key.
            mEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 200);
        }
    };

    private View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event, so touches that land on the root go no further.
            return true; // consume
        }
    };

    /**
     * animGlobalRect must be non-null because it is split into four ints; the bitmap travels only
     * through the field and not through the Bundle.
     */
    public static LabelTypingFragment newInstance(PhotoSelection assetItem,
                                                  Bitmap animBitmap, Rect animGlobalRect,
                                                  int pagerIndex, int position,
                                                  int itemWidth, int itemHeight,
                                                  int horizontalPadding, int verticalPadding,
                                                  boolean createNewLabel, int extraTopPadding) {
        LabelTypingFragment fragment = new LabelTypingFragment();
        Bundle args = new Bundle();
        args.putSerializable(ASSET_ITEM, assetItem);
        args.putInt(PAGER_INDEX, pagerIndex);
        args.putInt(POSITION, position);
        args.putInt(ITEM_WIDTH, itemWidth);
        args.putInt(ITEM_HEIGHT, itemHeight);
        args.putInt(HORIZONTAL_PADDING, horizontalPadding);
        args.putInt(VERTICAL_PADDING, verticalPadding);
        args.putBoolean(ANIM_CREATE_NEW_LABEL, createNewLabel);
        args.putInt(EXTRA_TOP_PADDING, extraTopPadding);
        args.putInt(ANIM_GLOBAL_RECT_LEFT, animGlobalRect.left);
        args.putInt(ANIM_GLOBAL_RECT_TOP, animGlobalRect.top);
        args.putInt(ANIM_GLOBAL_RECT_RIGHT, animGlobalRect.right);
        args.putInt(ANIM_GLOBAL_RECT_BOTTOM, animGlobalRect.bottom);
        fragment.animBitmap = animBitmap;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Works on a copy of the passed item; a missing ASSET_ITEM argument fails here, in the
            // cast and the call to copy().
            assetItem = ((PhotoSelection) arguments.getSerializable(ASSET_ITEM)).copy();
            createNewLabel = arguments.getBoolean(ANIM_CREATE_NEW_LABEL);
            if (createNewLabel) {
                labelText = "";
            } else {
                PhotoItem photoItem = assetItem.photo;
                if (photoItem != null && photoItem instanceof LabelThumbnail) {
                    TextItem items = ((LabelThumbnail) photoItem).info;
                    if (items != null && items instanceof LabelTextItem) {
                        labelText = ((LabelTextItem) items).text;
                    }
                }
            }
            position = arguments.getInt(POSITION);

            itemWidth = arguments.getInt(ITEM_WIDTH);
            itemHeight = arguments.getInt(ITEM_HEIGHT);
            horizontalPadding = arguments.getInt(HORIZONTAL_PADDING);
            verticalPadding = arguments.getInt(VERTICAL_PADDING);
            extraTopPadding = arguments.getInt(EXTRA_TOP_PADDING);

            int animGlobalLeft = arguments.getInt(ANIM_GLOBAL_RECT_LEFT, 0);
            int animGlobalTop = arguments.getInt(ANIM_GLOBAL_RECT_TOP, 0);
            int animGlobalRight = arguments.getInt(ANIM_GLOBAL_RECT_RIGHT, 0);
            int animGlobalBottom = arguments.getInt(ANIM_GLOBAL_RECT_BOTTOM, 0);

            // For example, a passed top of 400, a bottom of 500 and an extraTopPadding of 56 give
            // a rect from 456 to 556, with left and right unchanged.
            animGlobalRect = new Rect(animGlobalLeft, animGlobalTop + extraTopPadding,
                    animGlobalRight, animGlobalBottom + extraTopPadding);

            if (assetItem == null) {
                throw new IllegalArgumentException("Invalid arguments");
            }
        }

        // A restored instance gets neither a handler nor a watcher, so typing updates and view
        // setup are skipped for it.
        if (savedInstanceState == null) {
            typingHandler = new TypingHandler(this);
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // mEditText is null after unbind, and the flag is off while the handler
                    // rewrites the text.
                    if (mEditText == null || !textWatcherEnabled) {
                        return;
                    }
                    // The 20 ms delay batches keystrokes: if three keys arrive within that time,
                    // the first message to run removes the other two queued ones, and a single
                    // pass handles all three.
                    typingHandler.sendEmptyMessageDelayed(TypingHandler.MSG_ADJUST_EDITTEXT_TEXT,
                            20);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Do nothing
                }
            };
        }
    }

    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // ButterKnife.bind uses the generated ViewBinder to fill the @Bind fields.
        View root = inflater.inflate(R.layout.frag_label_typing, container, false);
        ButterKnife.bind(this, root);
        setupActionBar();
        setToolbarTitle(AssetTitles.getTitle("label"));

        if(typingHandler != null) {
            mRootView.setOnTouchListener(consumeTouchListener);

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);

            // The top margin is the dimension minus the toolbar height; for example, 200 px minus
            // a 56 px toolbar gives 144 px.
            labelParams.setMargins(0, (int)getResources().getDimension(R.dimen.label_typing_top_padding) - ((BaseNABActivity)getActivity()).getToolbarHeight(), 0, 0);
            labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mLabelView.setLayoutParams(labelParams);
            mLabelView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            mLabelView.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(NABImageView imageView, String imageUrl) {
                    // Forwards the load event only during the opening phase, and only while a
                    // callback is still reachable.
                    if (!startingAnimDone && listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onLabelLoaded();
                    }
                }
            });

            // The preview is the item size minus padding on both sides; for example, a width of
            // 300 with 20 px of padding gives 260, and a height of 150 with 15 px gives 120.
            float previewWidth = itemWidth - horizontalPadding * 2.0f;
            float previewHeight = itemHeight - verticalPadding * 2.0f;
            ImageRequest imageRequest = new ImageRequest((int) previewWidth, (int) previewHeight);

            int w = imageRequest.width;
            int h = imageRequest.height;

            // The cast requires the item's photo to be a LabelThumbnail; any other type throws a
            // ClassCastException.
            LabelThumbnail labelThumbnail = (LabelThumbnail) assetItem.photo;
            // Opacity grows with the request width; a width of 150 gives 0.5.
            labelThumbnail.opacity = ((float) w) / 300f;

            mLabelView.setLabelThumbnail(labelThumbnail);
            mLabelView.setPreferredSize(w, h);
            mLabelView.animationEnabled = false;
            SharedBitmapLoader.getPreview().loadAsync(mLabelView, labelThumbnail, imageRequest);

            // The text is set before the watcher is added, so loading the initial text does not
            // trigger an adjust pass.
            mEditText.setText(labelText);
            if (!createNewLabel) {
                mEditText.setSelection(labelText.length());
            }
            mEditText.addTextChangedListener(textWatcher);
            mEditText.setBackKeyListener(backKeyListener);
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the done action is consumed; any other IME action falls through to the
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        complete();
                        handled = true;
                    }
                    return handled;
                }
            });

            // The snapshot is sized to the bitmap and placed at the origin rect, while the preview
            // stays hidden until AnimationEndRunnable shows it.
            if (animBitmap != null) {
                mLabelView.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        animBitmap.getWidth(), animBitmap.getHeight());
                params.setMargins(animGlobalRect.left, animGlobalRect.top, 0, 0);
                mAnimImageView.setImageBitmap(animBitmap);
                mAnimImageView.setLayoutParams(params);
            }
        }

        return root;
    }

    @Override
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.done);
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.action_done:
                complete();
                handled = true;
                break;
            default:
                // Any item other than done goes to the base class.
                handled = super.onToolbarItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    public final boolean onBackPressed() {
        // Back and up both dismiss and report the event as handled, so the default back behaviour
        // never runs here.
        dismiss();
        return true;
    }

    @Override
    public final boolean onUpPressed() {
        dismiss();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Always saves true, so a restored instance counts the entry animation as done and
            // does not report onLabelLoaded again.
            outState.putBoolean(STARTING_ANIM_DONE, true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            startingAnimDone = savedInstanceState.getBoolean(STARTING_ANIM_DONE, false);
        }
    }

    final void showKeyboard() {
        if (!keyboardShown) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which onPause does.
            imm.toggleSoftInputFromWindow(mEditText.getApplicationWindowToken(),
                    InputMethodManager.SHOW_FORCED, 0);
            mEditText.requestFocus();
            keyboardShown = true;
        }
    }

    final void setBackKeyPropagatable(boolean propagatable) {
        backKeyPropagatable = propagatable;
        // Keeps the field and the edit text's own flag in step; dismiss checks the field.
        mEditText.setBackKeyPropagatable(propagatable);
    }

    /**
     * Slides the snapshot between its origin and the preview's top. For example, with the label
     * top at 300 and the snapshot top at 700, the offset is -400: the opening move goes from 0 to
     * -400 and the closing move from -400 back to 0. The start action makes the snapshot visible.
     */
    final void animateTransition(boolean starting, final Runnable endAction) {
        final float yDelta = 100.0f;

        Rect rect = new Rect();
        mAnimImageView.getGlobalVisibleRect(rect);

        Rect labelRect = new Rect();
        mLabelView.getGlobalVisibleRect(labelRect);

        final float startY;
        if (starting) {
            startY = 0.0f;
        } else {
            startY = labelRect.top - rect.top;
        }

        final float endY;
        if (starting) {
            endY = labelRect.top - rect.top;
        } else {
            endY = 0.0f;
        }

        final float desiredDur = 50.0f; // ms
        // The duration is 50 ms per 100 px of travel, so 400 px takes 200 ms and a distance of
        // zero takes 0 ms.
        final int animDur = (int) ((Math.abs(endY - startY) / yDelta) * desiredDur);

        mAnimImageView.setTranslationY(startY);
        mAnimImageView.animate()
                .translationY(endY)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        mAnimImageView.setVisibility(View.VISIBLE);
                    }
                })
                .withEndAction(endAction)
                .setDuration(animDur)
                .setInterpolator(decelerateInterpolator)
                .withLayer()
                .start();
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard and clears the flag, so the next onResume shows it again.
        imm.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(), 0);
        mEditText.requestFocus();
        keyboardShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listenerRef = null;
    }

    /**
     * Static, and holds the fragment through a WeakReference, so queued messages do not keep a
     * destroyed fragment in memory.
     */
    static final class TypingHandler extends Handler {
        static final int MSG_ADJUST_EDITTEXT_TEXT = 836;

        private WeakReference<LabelTypingFragment> fragmentRef;

        TypingHandler(LabelTypingFragment frag) {
            fragmentRef = new WeakReference<LabelTypingFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            LabelTypingFragment frag = null;
            if (fragmentRef != null) {
                frag = fragmentRef.get();
            }
            // Drops messages once the fragment has been collected or its activity is gone or
            // finishing.
            if (frag == null || frag.getActivity() == null || frag.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_ADJUST_EDITTEXT_TEXT: {
                    // Discards adjust messages still queued, so a burst of edits is handled once.
                    removeMessages(MSG_ADJUST_EDITTEXT_TEXT);
                    if (msg.what == MSG_ADJUST_EDITTEXT_TEXT) {
                        String currentText = frag.mEditText.getText().toString();
                        int len = currentText.length();
                        char lastChar;
                        if (len > 0) {
                            lastChar = currentText.charAt(len - 1);
                        } else {
                            // Empty text is treated as ending in a space, so it never counts as
                            // done.
                            lastChar = ' ';
                        }
                        // A trailing newline means the user pressed enter
                        if (lastChar == '\n') {
                            frag.complete();
                        } else {
                            // For example, "ab\ncd" becomes "abcd".
                            String removedNewLines = currentText.replaceAll("\\n", "");
                            String labelText;
                            // Text of length 0 or 1 is left untrimmed, so a lone space stays; for
                            // example, " hi  " shows "hi" in the preview.
                            if (String.valueOf(removedNewLines).length() > 1) {
                                labelText = String.valueOf(removedNewLines).trim();
                            } else {
                                labelText = String.valueOf(removedNewLines);
                            }

                            frag.mLabelView.setLabelText(labelText);

                            String etText = removedNewLines;

                            // Trim the edit text but keep a single trailing space the user is typing
                            if (etText.length() > 1) {
                                char[] etTextChars = etText.toCharArray();
                                etText = etText.trim();
                                if (etTextChars[etTextChars.length - 1] == ' ') {
                                    etText += " ";
                                }
                            }

                            // The watcher is disabled around setText so that this rewrite does not
                            // post a new adjust message and loop.
                            frag.textWatcherEnabled = false;
                            frag.mEditText.setText(etText);
                            frag.textWatcherEnabled = true;
                            // Puts the cursor back at the end, because setText resets the
                            // selection.
                            frag.mEditText.setSelection(etText.length());
                        }
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public final void dismiss() {
        // While the exit animation runs the flag is false, so repeated back presses do nothing.
        if (backKeyPropagatable) {
            // Hides the preview so that the snapshot alone slides back to the origin.
            mLabelView.setVisibility(View.INVISIBLE);

            setBackKeyPropagatable(false);
            final Runnable endAction = new Runnable() {
                @Override
                public void run() {
                    // The callback hears onDismissing before the fragment closes.
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onDismissing();
                    }
                    close(false);
                }
            };
            setBackKeyPropagatable(false);
            animateTransition(false, endAction);
        }
    }

    public final void complete() {
        // Without a callback, complete does nothing and the editor stays open; complete closes at
        // once, with no animation.
        if (this.listenerRef != null) {
            Bundle data = new Bundle();
            data.putSerializable(ASSET_ITEM, assetItem);
            data.putInt(POSITION, position);
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onResult(data);
            }
            close(false);
        }
    }

    /**
     * onDismissing comes before close on dismiss, onResult carries the item and position from
     * complete, and onLabelLoaded fires when the preview bitmap loads before the entry animation
     * has finished.
     */
    public interface LabelTypingCallback {
        void onDismissing();

        void onResult(Bundle data);

        void onLabelLoaded();
    }
}
