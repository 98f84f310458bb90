/*
 * Runs a camera preview inside the photo picker. It inserts a CameraView beneath the layout's
 * controls and wires buttons to switch camera, cycle flash, take a picture, finish, and open the
 * last photo. It also rotates those controls as the device turns. As the CameraView callback,
 * onPreviewStarted sets up the camera and flash controls, onPictureSaved adds the new file to the
 * host activity's ChosenPhotoDataSource, and onCameraError shows a dialog that backs out. Pinch
 * gestures from the overlay set the zoom relative to the zoom read at pinch start. The host
 * activity must implement both OnFragmentInteractionListener and PhotoDataSourceProvider, and
 * onDetach releases the camera.
 */
package com.zalsavel.common.photopicker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseBackHandledFragment;
import com.zalsavel.common.components.CameraView;
import com.zalsavel.common.components.NABErrorDialog;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.components.NABPinchZoomOverlayView;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

import unnamed.BitmapLoader;
import unnamed.DegreeRotationListener;
import unnamed.ImageRequest;
import unnamed.PhotoDataSourceProvider;
import com.zalsavel.fuzel.app.R;
import unnamed.ThreadPools;

public class CameraFragment extends BaseBackHandledFragment implements CameraView.CameraCallback,
        NABPinchZoomOverlayView.PinchListener {
    /**
     * Static, so every instance shares it. onCreateView recomputes it as a third of the screen
     * width, and onPinchMove uses it as the finger travel that covers the full zoom range. For
     * example, 1080 px gives 360.
     */
    private static int cellSize;
    OnFragmentInteractionListener listener;
    /**
     * Read from the arguments, with 1 as the default. Only the value 2 makes the shutter set
     * preview.capturing to true.
     */
    int pickMode;
    /**
     * Added to chosenCount and checked against the limit of 100 when the shutter is pressed.
     * onPictureSaved increments it after each saved picture.
     */
    int photoCount;
    int chosenCount;
    private PhotoDataSourceProvider dataSourceProvider;
    private ImageButton changeCameraButton;
    private ImageButton finishButton;
    NABPinchZoomOverlayView pinchZoomOverlay;
    private NABImageView lastPhotoView;
    private BitmapLoader imageLoader;
    CameraView cameraView;
    /**
     * Baseline distance and zoom recorded in onPinchStart, so each move measures its change from
     * the pinch's first contact.
     */
    private float pinchStartDistance;
    private int zoomAtPinchStart;
    private OrientationEventListener orientationListener;
    private Animation[] rotationAnimations = new Animation[4];
    ImageButton flashOnButton;
    ImageButton flashOffButton;
    ImageButton flashAutoButton;
    /**
     * Blocks further shutter taps while a capture is pending. Only onPictureSaved clears it, and
     * only when a data source provider is still attached.
     */
    boolean isCapturing = false;
    private ImageButton shutterButton;

    public CameraFragment() {
    }

    /**
     * pickMode is stored as "pick-mode" and photoCount as "photo_count"; onCreate reads both back.
     */
    public static CameraFragment newInstance(int pickMode, int photoCount) {
        CameraFragment cameraFragment = new CameraFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pick-mode", pickMode);
        bundle.putInt("photo_count", photoCount);
        cameraFragment.setArguments(bundle);
        return cameraFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Loader for thumbnails, used both for the delayed load of the newest chosen photo and for
        // each newly saved picture.
        this.imageLoader = ThreadPools.getThumbnailExecutor();
        Bundle arguments = getArguments();
        // getArguments() must be non-null, as newInstance ensures. Missing keys fall back to pick
        // mode 1 and a count of 0.
        this.pickMode = arguments.getInt("pick-mode", 1);
        this.photoCount = arguments.getInt("photo_count", 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.frag_camera, viewGroup, false);
        this.pinchZoomOverlay = (NABPinchZoomOverlayView) inflate.findViewById(R.id.gesture_overlay);
        this.pinchZoomOverlay.setListener(this);
        // The preview is built with the application context and added at index 0, so it draws
        // under the controls from the layout. If the root is not a ViewGroup, cameraView stays
        // null, and every handler below checks for that.
        if (!(inflate == null || !(inflate instanceof ViewGroup))) {
            ViewGroup viewGroup2 = (ViewGroup) inflate;
            Context context = BaseNABApp.getAppContext();
            this.cameraView = new CameraView(context, this);
            this.cameraView.setCallback(this);
            this.cameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consumes taps on the preview.
                }
            });
            viewGroup2.addView(this.cameraView, 0);
        }
        this.changeCameraButton = (ImageButton) inflate.findViewById(R.id.btn_camera_changecamera);
        this.finishButton = (ImageButton) inflate.findViewById(R.id.btn_camera_finish);
        this.flashOnButton = (ImageButton) inflate.findViewById(R.id.btn_camera_flashon);
        this.flashOffButton = (ImageButton) inflate.findViewById(R.id.btn_camera_flashoff);
        this.flashAutoButton = (ImageButton) inflate.findViewById(R.id.btn_camera_flashauto);
        this.shutterButton = (ImageButton) inflate.findViewById(R.id.btn_camera_shutter);
        this.lastPhotoView = (NABImageView) inflate.findViewById(R.id.lastPhoto);
        this.changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching is ignored when the device reports a single camera.
                if (CameraFragment.this.cameraView != null && CameraFragment.this.cameraView.multipleCameras) {
                    CameraFragment.this.cameraView.switchCamera();
                }
            }
        });
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CameraFragment.this.listener != null) {
                    CameraFragment.this.listener.onFinishRequested();
                }
            }
        });
        this.lastPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CameraFragment.this.listener != null) {
                    CameraFragment.this.listener.onLastPhotoClicked();
                }
            }
        });
        // Cycles the flash mode: on -> auto -> off -> on.
        View.OnClickListener flashOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one of the three flash buttons is visible at a time, and it shows the mode
                // that is now set. A null or unrecognised mode string leaves the camera and the
                // buttons unchanged.
                if (CameraFragment.this.cameraView != null && CameraFragment.this.cameraView.flashSupported) {
                    String flashMode = CameraFragment.this.cameraView.getFlashMode();
                    if (flashMode == null) {
                        return;
                    }
                    if (flashMode.equals("on")) {
                        CameraFragment.this.cameraView.setFlashMode("auto");
                        CameraFragment.this.flashOnButton.setVisibility(View.GONE);
                        CameraFragment.this.flashOffButton.setVisibility(View.GONE);
                        CameraFragment.this.flashAutoButton.setVisibility(View.VISIBLE);
                    } else if (flashMode.equals("off")) {
                        CameraFragment.this.cameraView.setFlashMode("on");
                        CameraFragment.this.flashOnButton.setVisibility(View.VISIBLE);
                        CameraFragment.this.flashOffButton.setVisibility(View.GONE);
                        CameraFragment.this.flashAutoButton.setVisibility(View.GONE);
                    } else if (flashMode.equals("auto")) {
                        CameraFragment.this.cameraView.setFlashMode("off");
                        CameraFragment.this.flashOnButton.setVisibility(View.GONE);
                        CameraFragment.this.flashOffButton.setVisibility(View.VISIBLE);
                        CameraFragment.this.flashAutoButton.setVisibility(View.GONE);
                    }
                }
            }
        };
        // All three buttons share one listener, so whichever is visible advances the cycle.
        this.flashOnButton.setOnClickListener(flashOnClickListener);
        this.flashOffButton.setOnClickListener(flashOnClickListener);
        this.flashAutoButton.setOnClickListener(flashOnClickListener);
        this.shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean z = true;
                if (CameraFragment.this.isCapturing) {
                    return;
                }
                // The limit counts photos taken here plus chosenCount. For example, 98 + 2 = 100
                // shows the error and takes no picture.
                if (CameraFragment.this.photoCount + CameraFragment.this.chosenCount >= 100) {
                    showErrorText(getString(R.string.max_selected_photos, Integer.valueOf(100)));
                    return;
                }
                // Set true only when a camera is open, so a tap with no camera does not lock out
                // later taps.
                CameraFragment.this.isCapturing = CameraFragment.this.cameraView != null && CameraFragment.this.cameraView.camera != null;
                CameraFragment.this.pinchZoomOverlay.setDecisiveSession(!CameraFragment.this.pinchZoomOverlay.decisiveSession);
                if (CameraFragment.this.cameraView != null) {
                    CameraView preview = CameraFragment.this.cameraView;
                    // capturing becomes true only in pick mode 2. preview is passed as the JPEG
                    // callback of Camera.takePicture, and capturing is set only when a camera
                    // exists.
                    if (CameraFragment.this.pickMode != 2) {
                        z = false;
                    }
                    if (preview.camera != null) {
                        preview.camera.takePicture(null, null, preview);
                        preview.capturing = z;
                    }
                }
            }
        });
        // The division result is truncated by the cast. For example, a width of 1081 px gives 360.
        cellSize = (int) (((float) BaseNABApp.getAppContext().getResources().getDisplayMetrics().widthPixels) / 3.0f);
        // Shows the most recently chosen photo after 500 ms. The request is sized from the view's
        // width and height, which are still zero before the view is laid out.
        this.lastPhotoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CameraFragment.this.dataSourceProvider != null) {
                    ChosenPhotoDataSource photoDataSource = CameraFragment.this.dataSourceProvider.getPhotoDataSource();
                    // An empty data source leaves the thumbnail blank.
                    if (photoDataSource.getCount() > 0) {
                        PhotoItem photo = photoDataSource.getPhoto(photoDataSource.getCount() - 1);
                        ImageRequest imageRequest = new ImageRequest(CameraFragment.this.lastPhotoView.getWidth(), CameraFragment.this.lastPhotoView.getHeight());
                        CameraFragment.this.imageLoader.loadAsync(CameraFragment.this.lastPhotoView, photo, imageRequest);
                    }
                }
            }
        }, 500);
        // Rotates six controls from the previous angle to the new one; the shutter button is not
        // rotated. The listener runs only between onResume and onPause.
        this.orientationListener = new DegreeRotationListener(getContext()) {
            @Override
            public void onAngleChanged(int lastDegree, int degree) {
                CameraFragment.rotateView(CameraFragment.this.finishButton, lastDegree, degree);
                CameraFragment.rotateView(CameraFragment.this.changeCameraButton, lastDegree, degree);
                CameraFragment.rotateView(CameraFragment.this.lastPhotoView, lastDegree, degree);
                CameraFragment.rotateView(CameraFragment.this.flashAutoButton, lastDegree, degree);
                CameraFragment.rotateView(CameraFragment.this.flashOffButton, lastDegree, degree);
                CameraFragment.rotateView(CameraFragment.this.flashOnButton, lastDegree, degree);
            }
        };
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is created in onCreateView, so it is null if no view was made.
        if (this.orientationListener != null) {
            this.orientationListener.enable();
        }
    }

    @Override
    public void onPause() {
        if (this.orientationListener != null) {
            this.orientationListener.disable();
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching fails with IllegalStateException unless the activity implements both
        // interfaces.
        if (activity instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) activity;
            if (activity instanceof PhotoDataSourceProvider) {
                this.dataSourceProvider = (PhotoDataSourceProvider) activity;
                return;
            }
            throw new IllegalStateException("Activity must implement ChosenPhotoDataSourceProvider");
        }
        throw new IllegalStateException("Activity must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the preview and clears the preview callback before releasing the camera, so no
        // frames reach the callback afterwards. The camera reference is then nulled so later
        // handlers see no camera.
        if (this.cameraView != null) {
            CameraView cameraView = this.cameraView;
            if (cameraView.camera != null) {
                cameraView.stopPreview();
                cameraView.camera.setPreviewCallback(null);
                cameraView.camera.release();
                cameraView.camera = null;
            }
            this.cameraView = null;
        }
        this.listener = null;
        this.dataSourceProvider = null;
    }

    @Override
    public void onCameraError() {
        // The message depends on whether the CAMERA permission is held. Pressing OK on either
        // dialog sends a back press to the activity.
        if (hasPermission("android.permission.CAMERA")) {
            showErrorResource(R.string.msg_camera_cannot_connect, new NABErrorDialog.ErrorListener() {
                @Override
                public void onOkClick() {
                    CameraFragment.this.getActivity().onBackPressed();
                }
            });
        } else {
            showErrorResource(R.string.msg_camera_no_permission, new NABErrorDialog.ErrorListener() {
                @Override
                public void onOkClick() {
                    CameraFragment.this.getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void onPreviewStarted() {
        // Flash defaults to auto when the camera lists it, and to on otherwise. A camera without
        // flash shows only the off button, disabled.
        if (this.cameraView != null) {
            this.changeCameraButton.setEnabled(this.cameraView.multipleCameras);
            if (this.cameraView.flashSupported) {
                boolean z = false;
                if (this.cameraView.camera != null) {
                    String str = "auto";
                    List<String> supportedFlashModes = this.cameraView.camera.getParameters().getSupportedFlashModes();
                    // A null list of supported modes counts as auto being unavailable.
                    z = supportedFlashModes == null ? false : supportedFlashModes.contains(str);
                }
                if (z) {
                    this.cameraView.setFlashMode("auto");
                    this.flashAutoButton.setVisibility(View.VISIBLE);
                    this.flashOnButton.setVisibility(View.GONE);
                    this.flashOffButton.setVisibility(View.GONE);
                } else {
                    this.cameraView.setFlashMode("on");
                    this.flashAutoButton.setVisibility(View.GONE);
                    this.flashOnButton.setVisibility(View.VISIBLE);
                    this.flashOffButton.setVisibility(View.GONE);
                }
                // Re-enables the off button, which the no-flash branch below disables.
                this.flashOffButton.setEnabled(true);
                return;
            }
            this.flashOnButton.setVisibility(View.GONE);
            this.flashAutoButton.setVisibility(View.GONE);
            this.flashOffButton.setVisibility(View.VISIBLE);
            this.flashOffButton.setEnabled(false);
        }
    }

    @Override
    public void onPictureSaved(String str) {
        // With a provider attached, photoCount rises and isCapturing clears even when the path is
        // empty or the data source is null. The photo itself is added only when both are present.
        if (this.dataSourceProvider != null) {
            ChosenPhotoDataSource photoDataSource = this.dataSourceProvider.getPhotoDataSource();
            if (!TextUtils.isEmpty(str) && photoDataSource != null) {
                LocalPhoto localPhoto = new LocalPhoto(str);
                photoDataSource.addPhoto(localPhoto, true);
                if (this.listener != null) {
                    this.listener.onPhotoSelected(localPhoto);
                }
                // The thumbnail is requested as a square of the view's width. The old image is
                // cleared first so it does not show while the new one loads.
                int width = this.lastPhotoView.getWidth();
                this.lastPhotoView.setImageDrawable(null);
                this.imageLoader.loadAsync(this.lastPhotoView, localPhoto, new ImageRequest(width, width));
            }
            this.photoCount++;
            this.isCapturing = false;
        }
    }

    /**
     * distance is the current finger distance. One cellSize of travel spans the full zoom range. For
     * example, cellSize 360, maxZoom 30 and +120 px give 10 steps. The cast truncates toward zero,
     * and the result is clamped to 0..maxZoom.
     */
    @Override
    public void onPinchMove(float distance) {
        float distanceDelta = distance - this.pinchStartDistance;
        int maxZoom = this.cameraView.getMaxZoom();
        int zoomDelta = (int) ((distanceDelta / cellSize) * maxZoom);
        int zoomValue = Math.max(Math.min(this.zoomAtPinchStart + zoomDelta, maxZoom), 0);
        this.cameraView.setZoom(zoomValue);
        Crashlytics.log(Log.DEBUG, "CameraFragment", String.format("onPinchZoom - distanceDelta=%f, zoomDelta=%d, zoomValue=%d", distanceDelta, zoomDelta, zoomValue));
    }

    @Override
    public void onPinchStart(float distance) {
        this.pinchStartDistance = distance;
        // The zoom is captured here so that onPinchMove adds its computed steps to this starting
        // level.
        this.zoomAtPinchStart = this.cameraView.getZoom();
        Crashlytics.log(Log.DEBUG, "CameraFragment", String.format("onPinchZoomStart - distance=%f - zoom=%d", distance, this.zoomAtPinchStart));
    }

    @Override
    public void onPinchEnd(float distance) {
        // Only logs; the zoom stays where the last move set it.
        Crashlytics.log(Log.DEBUG, "CameraFragment", String.format("onPinchZoomEnd - distance=%f", distance));
    }

    /**
     * Snaps the view to angle fromDegree, then animates it to toDegree.
     */
    private static void rotateView(View view, int fromDegree, int toDegree) {
        view.setRotation(fromDegree);
        view.animate().rotation(toDegree).start();
    }

    /**
     * Callbacks the host activity provides. onPhotoSelected runs after each saved picture,
     * onFinishRequested from the finish button, and onLastPhotoClicked from the thumbnail.
     */
    public interface OnFragmentInteractionListener {
        boolean onPhotoSelected(PhotoItem photoItem);

        void onFinishRequested();

        void onLastPhotoClicked();
    }
}
