/*
 * Hosts CameraFragment and collects the photos it takes, then returns them to the caller. The
 * chosen-photo data source is exposed to fragments through PhotoDataSourceProvider. On first
 * launch it starts empty, or is seeded with an optional last photo, and it is restored from saved
 * state after recreation. Every exit path puts the collected photos under "result-photos".
 */
package com.zalsavel.common.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;

import unnamed.PhotoDataSourceProvider;

public class CameraActivity extends BaseNABActivity implements CameraFragment.OnFragmentInteractionListener, PhotoDataSourceProvider {

    private int pickMode;
    private int photoCount;
    ChosenPhotoDataSource dataSource;
    ArrayList<PhotoItem> selectedPhotos;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The data source and the photos taken so far survive recreation.
        outState.putParcelable("datasource", dataSource);
        outState.putParcelableArrayList("selected-photos", selectedPhotos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // If the caller omits these extras, the pick mode defaults to 1 and the photo count
        // defaults to 0.
        pickMode = intent.getIntExtra("pick-mode", 1);
        photoCount = intent.getIntExtra("photo_count", 0);

        if (savedInstanceState == null) {
            // Start a new data source, seeded with the last photo if one was passed
            dataSource = new ChosenPhotoDataSource();
            if (intent.hasExtra("last_photo")) {
                PhotoItem lastPhoto = intent.getParcelableExtra("last_photo");
                dataSource.addPhoto(lastPhoto, true);
            }
        } else {
            // After recreation, the saved source is used instead of the intent's last photo, so
            // that photo is not added twice.
            dataSource = savedInstanceState.getParcelable("datasource");
        }

        if (dataSource == null) {
            throw new RuntimeException("must send chosen data source");
        }

        // The photos taken before recreation come back from the bundle written in
        // onSaveInstanceState.
        selectedPhotos = savedInstanceState == null ? new ArrayList<PhotoItem>()
                : savedInstanceState.<PhotoItem>getParcelableArrayList("selected-photos");

        // Show the camera fragment
        CameraFragment frag = CameraFragment.newInstance(pickMode, photoCount);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Zero animation resources give the camera fragment no enter or exit animation.
        transaction.setCustomAnimations(0, 0);
        transaction.replace(android.R.id.content, frag);
        transaction.commit();
    }

    @Override
    public final boolean onPhotoSelected(PhotoItem photo) {
        Crashlytics.log(Log.DEBUG, "CAMERA", "onPhotoSelected : " + photo.getHashedPath());
        selectedPhotos.add(photo);
        // Pick mode 2 finishes after the first photo; other modes keep collecting until finish or
        // back.
        if (pickMode == 2) {
            onFinishRequested();
        }
        // This always returns false, whatever the pick mode.
        return false;
    }

    @Override
    public final void onFinishRequested() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("result-photos", selectedPhotos);
        // The result code is RESULT_CANCELED on all three exit paths, so callers have to read
        // "result-photos" to find what was taken.
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    public final void onLastPhotoClicked() {
        // The "open_selected" action is the only thing that sets this result apart from
        // onFinishRequested.
        Intent data = new Intent("open_selected");
        data.putParcelableArrayListExtra("result-photos", selectedPhotos);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("result-photos", selectedPhotos);
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }

    @Override
    public final ChosenPhotoDataSource getPhotoDataSource() {
        return this.dataSource;
    }

}
