package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.squareup.otto.Subscribe;
import com.zalsavel.common.photopicker.PhotoPickerActivity;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.util.ArrayList;

import unnamed.PhotoListSelection;

/**
 * The app's photo picker. Opened from home to start a new collage ("open-mode" 1), it goes on to
 * the template picker with the picked photos as "picked-photos"; opened from the canvas to
 * replace a photo, it returns them as "result-photos" like PhotoPickerActivity.
 */
public class FuzelPhotoPickerActivity extends PhotoPickerActivity {
    public static final String EXTRA_OPEN_MODE = "open-mode";
    /**
     * Open mode of a new collage: the selection goes on to the template picker.
     */
    public static final int OPEN_MODE_NEW_COLLAGE = 1;

    private int openMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openMode = getIntent().getIntExtra(EXTRA_OPEN_MODE, 0);
        App.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        App.getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * A photo the user adds is prepared in the background while they go on picking: a remote
     * photo is downloaded, a device photo gets its size and faces (FuzelBackgroundService). The
     * template picker lays the photos out once these are done (UriImageSelection, SelectablePhoto).
     */
    @Subscribe
    public void onPhotoSelected(PhotoListSelection selection) {
        PhotoItem photo = selection.focusedPhoto;
        Intent intent = new Intent(this, FuzelBackgroundService.class);
        if (photo instanceof UriImage) {
            intent.putExtra("task-type", FuzelBackgroundService.TaskType.RENDER_COMPLETE_IMAGE);
            intent.putExtra("uri-image", (Parcelable) photo);
        } else if (photo instanceof LocalPhoto) {
            intent.putExtra("task-type", FuzelBackgroundService.TaskType.META_POPULATE);
            intent.putExtra("local-image", (Parcelable) photo);
        } else {
            return;
        }
        startService(intent);
    }

    /**
     * A new collage goes on to the template picker with the selection and closes the picker; an
     * empty selection, or any other open mode, is left to PhotoPickerActivity.
     */
    @Override
    public void startSelection() {
        if (openMode == OPEN_MODE_NEW_COLLAGE && chosenPhotos != null && chosenPhotos.getCount() > 0) {
            Intent intent = new Intent(this, TemplatePickerActivity.class);
            intent.putParcelableArrayListExtra("picked-photos", new ArrayList<PhotoItem>(chosenPhotos.photos));
            startActivity(intent);
            finish();
        } else {
            super.startSelection();
        }
    }
}
