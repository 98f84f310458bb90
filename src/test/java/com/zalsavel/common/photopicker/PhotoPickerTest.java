/*
 * Drives the photo picker end to end under Robolectric: it fills a GalleryStore-backed media
 * provider with real JPEG files, opens FuzelPhotoPickerActivity with the extras the home screen or
 * the canvas sets, taps grid cells and toolbar actions, and checks the selection count, the toasts
 * and dialogs, and the intent or result the picker ends with. Permissions are granted or withheld
 * on the application's shadow before the picker opens. Background loaders are awaited by polling:
 * the local waitFor alternates short sleeps with a 20 ms looper step until its condition holds or
 * 400 rounds pass. Camera tests hand CameraActivity's result back to the picker in the lifecycle
 * order Android uses.
 */
package com.zalsavel.common.photopicker;

import static com.zalsavel.fuzel.app.AppTests.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.GalleryStore;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.activities.FuzelPhotoPickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Picking photos (J3-J5): the device's photos and albums, the camera, the social tabs. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers GalleryStore under the "media" authority that MediaStore content URIs use, so
        // the picker's queries read the rows insertPhoto adds.
        Robolectric.setupContentProvider(GalleryStore.class, "media");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fromHomePicksFromAllPhotosAndFromAnAlbumThenGoesOnToTheTemplatePicker() throws Exception {
        grantStorage();
        // Taken times 3000, 2000 and 1000 give the newest-first order beach, park, ticket; beach
        // and park share bucket "1", ticket is alone in bucket "2".
        String beach = insertPhoto("1", "Camera", 3000);
        String park = insertPhoto("1", "Camera", 2000);
        String ticket = insertPhoto("2", "Download", 1000);
        // The launcher as Android starts it, then its new-collage button
        Intent launch = AppTests.launcher();
        // The launcher activity's class comes from the manifest's launch intent, so the cast is
        // unchecked; setup takes it through create, start and resume.
        Activity home = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        home.findViewById(R.id.fab_new_collage).performClick();
        FuzelPhotoPickerActivity picker = open(shadowOf(home).getNextStartedActivity()).get();

        // "All photos": the camera cell, then the photos newest first
        DevicePhotoFragment all = find(picker, DevicePhotoFragment.class);
        RecyclerView grid = all.recyclerView;
        // Four items are the camera cell at position 0 plus three photos, so positions 1 and 2 are
        // beach and park.
        waitFor(() -> all.adapter != null && all.adapter.getItemCount() == 4);
        tap(grid, 1, R.id.photo);
        tap(grid, 2, R.id.photo);

        // One album: Download
        ((ViewPager) picker.findViewById(R.id.view_pager)).setCurrentItem(1);
        AlbumListFragment albums = albumTab(picker, "AlbumLoader");
        waitFor(() -> albums.albumAdapter != null);
        // Two albums, one per bucket id; the row at position 1 is Download, which the detail's
        // single photo confirms.
        assertEquals(2, albums.albumAdapter.albums.size());
        // A view id of 0 makes tap click the whole album row.
        tap(albums.recyclerView, 1, 0);
        AlbumDetailFragment download = find(picker, AlbumDetailFragment.class);
        waitFor(() -> download.adapter != null);
        assertEquals(1, download.adapter.getItemCount());
        tap(download.recyclerView, 0, R.id.photo);
        // The counter sums picks across tabs: two from All photos and one from Download.
        assertEquals("3", ((TextView) picker.findViewById(R.id.txt_number)).getText().toString());

        // Done is run through the menu of the toolbar atop the album detail;
        // performIdentifierAction runs the item's action without the menu being shown.
        toolbarMenu(download).performIdentifierAction(R.id.action_done, 0);

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals("com.zalsavel.fuzel.screens.activities.TemplatePickerActivity",
                next.getComponent().getClassName());
        // PhotoItem.name holds the file path that insertPhoto returned.
        List<PhotoItem> picked = next.getParcelableArrayListExtra("picked-photos");
        List<String> paths = new ArrayList<>();
        for (PhotoItem photo : picked) {
            paths.add(photo.name);
        }
        // The picked paths come back in the order they were tapped: beach, park, then ticket.
        assertEquals(java.util.Arrays.asList(beach, park, ticket), paths);
        // Moving on to the template picker closes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void emptySelectionAndPickingPastTheMaximumAreRefusedWithTheirMessages() throws Exception {
        grantStorage();
        // i from 0 to 100 inserts 101 photos, one more than the selection limit, taken at 1000 to
        // 1100.
        for (int i = 0; i <= 100; i++) {
            insertPhoto("1", "Camera", 1000 + i);
        }
        FuzelPhotoPickerActivity picker = open(fromHome()).get();
        DevicePhotoFragment all = find(picker, DevicePhotoFragment.class);
        // 102 items are the camera cell plus 101 photos.
        waitFor(() -> all.adapter != null && all.adapter.getItemCount() == 102);
        PhotoPickerFragment tabs = find(picker, PhotoPickerFragment.class);

        // Done with nothing selected must only toast, leaving the picker open.
        toolbarMenu(tabs).performIdentifierAction(R.id.action_done, 0);
        assertEquals(app.getString(R.string.msg_require_selecting_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // 100 taps fill the selection; the 101st photo is refused
        for (int i = 1; i <= 100; i++) {
            // Calling onPhotoClick directly selects photos that are not laid out; starting at 1
            // skips the camera cell.
            all.onPhotoClick(all.adapter.photos.get(i));
        }
        // Scrolling first lets the grid bind position 101, the hundred-and-first photo, so tap can
        // find its cell.
        all.recyclerView.scrollToPosition(101);
        tap(all.recyclerView, 101, R.id.photo);
        // The data source stays at 100 and a dialog names the limit of 100.
        assertEquals(100, picker.getPhotoDataSource().getCount());
        assertEquals("100", ((TextView) picker.findViewById(R.id.txt_number)).getText().toString());
        assertEquals(app.getString(R.string.max_selected_photos, 100), dialogMessage());
    }

    @Test
    public void deniedStorageShowsTheAccessCardsAndAGrantFromTheCardLoadsThePhotos() throws Exception {
        // Storage is not granted here, so the picker's request is still pending once it has
        // opened.
        insertPhoto("1", "Camera", 1000);
        ActivityController<FuzelPhotoPickerActivity> controller = open(fromHome());
        FuzelPhotoPickerActivity picker = controller.get();
        // Every requested permission is answered as denied, which leaves both the device grid and
        // the album tab on their request cards.
        answerPermissions(picker, PackageManager.PERMISSION_DENIED);

        DevicePhotoFragment all = find(picker, DevicePhotoFragment.class);
        View deviceCard = all.getView().findViewById(R.id.card_request_permission);
        assertEquals(View.VISIBLE, deviceCard.getVisibility());
        // No adapter is built while storage is denied.
        assertEquals(null, all.adapter);
        AlbumListFragment albums = albumTab(picker, "AlbumLoader");
        assertEquals(View.VISIBLE, albums.connectCard.getVisibility());
        assertEquals(app.getString(R.string.fmt_no_read_photo_permission),
                ((TextView) albums.connectCard.findViewById(R.id.txt_provider_status)).getText().toString());
        assertEquals(app.getString(R.string.access_local_photos),
                ((TextView) albums.connectCard.findViewById(R.id.btn_connect_provider)).getText().toString());

        // The user asks again from the card and allows this time; the answer comes while paused
        deviceCard.findViewById(R.id.btn_connect_provider).performClick();
        // The grant is set on the shadow before the answer is delivered, so checks made when the
        // answer arrives see storage granted.
        grantStorage();
        // Pausing before the answer and resuming after covers a result that arrives while the
        // picker is in the background.
        controller.pause();
        answerPermissions(picker, PackageManager.PERMISSION_GRANTED);
        controller.resume();
        // Two items are the camera cell and the one photo.
        waitFor(() -> all.adapter != null && all.adapter.getItemCount() == 2);
        assertEquals(View.GONE, deviceCard.getVisibility());
    }

    @Test
    public void theCameraCellTakesAPhotoThatJoinsTheSelection() throws Exception {
        grantStorageAndCamera();
        ActivityController<FuzelPhotoPickerActivity> controller = open(fromHome());
        // True because from the home screen the camera stays open after a shot until its finish
        // button is pressed.
        String shot = shootWithTheCameraCell(controller, true);
        assertEquals(1, controller.get().getPhotoDataSource().getCount());
        assertEquals(shot, controller.get().getPhotoDataSource().getPhoto(0).name);
        // In this mode the camera photo only joins the selection; the picker stays open.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void fromTheCanvasTheCameraPhotoIsReturnedAtOnce() throws Exception {
        grantStorageAndCamera();
        Intent intent = new Intent(app, FuzelPhotoPickerActivity.class);
        intent.putExtra("pick-mode", 2);
        ActivityController<FuzelPhotoPickerActivity> controller = open(intent);
        // False because in pick-mode 2 the shutter alone finishes CameraActivity, as the helper's
        // finishing check confirms.
        String shot = shootWithTheCameraCell(controller, false);
        FuzelPhotoPickerActivity picker = controller.get();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The camera's photo is passed on under "result-photos", the key CameraActivity used for
        // it.
        List<PhotoItem> result = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("result-photos");
        assertEquals(shot, result.get(0).name);
    }

    @Test
    public void fromTheCanvasOneTappedPhotoIsReturned() throws Exception {
        grantStorage();
        String photo = insertPhoto("1", "Camera", 1000);
        // As BaseCanvasActivity.openPhotoPicker opens the picker to replace a photo
        Intent intent = new Intent(app, FuzelPhotoPickerActivity.class);
        intent.putExtra("pick-mode", 2);
        FuzelPhotoPickerActivity picker = open(intent).get();
        DevicePhotoFragment all = find(picker, DevicePhotoFragment.class);
        waitFor(() -> all.adapter != null && all.adapter.getItemCount() == 2);

        // Position 1 is the photo after the camera cell; one tap finishes the picker with it.
        tap(all.recyclerView, 1, R.id.photo);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<PhotoItem> result = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("result-photos");
        assertEquals(photo, result.get(0).name);
    }

    @Test
    public void eachSocialTabShowsItsConnectCardAndStartsItsLogin() throws Exception {
        grantStorage();
        FuzelPhotoPickerActivity picker = open(fromHome()).get();
        // Each row holds the provider key, the string name of the provider's label, the string
        // name of the connect button's text, and the login activity the button starts.
        String[][] tabs = {
                { "FacebookApi", "facebook", "connect_to_facebook", "com.facebook.FacebookActivity" },
                { "InstagramProvider", "instagram", "connect_to_instagram", InstagramOAuthActivity.class.getName() },
                { "FlickrProvider", "flickr", "connect_to_flickr", FlickrOAuthActivity.class.getName() } };
        for (String[] tab : tabs) {
            AlbumListFragment social = albumTab(picker, tab[0]);
            TextView status = (TextView) social.connectCard.findViewById(R.id.txt_provider_status);
            TextView connect = (TextView) social.connectCard.findViewById(R.id.btn_connect_provider);
            assertEquals(View.VISIBLE, social.connectCard.getVisibility());
            // res looks the strings up by name; the status formats the provider label into the
            // no-account message.
            assertEquals(app.getString(R.string.fmt_no_account_linked, app.getString(res("string", tab[1]))),
                    status.getText().toString());
            assertEquals(app.getString(res("string", tab[2])), connect.getText().toString());

            connect.performClick();
            // The step runs what the click left on the main looper before the started activity is
            // read.
            step();
            // getNextStartedActivityForResult takes each intent off the queue, so every tab is
            // checked against its own login.
            ShadowActivity.IntentForResult login = shadowOf(picker).getNextStartedActivityForResult();
            assertEquals(tab[3], login.intent.getComponent().getClassName());
        }
    }

    @Test
    public void instagramSignInOpensTheAuthorizePageAndACancelComesBackAsAMessage() throws Exception {
        FuzelPhotoPickerActivity picker = open(fromHome()).get();
        AlbumListFragment instagram = albumTab(picker, "InstagramProvider");
        instagram.connectCard.findViewById(R.id.btn_connect_provider).performClick();
        ShadowActivity.IntentForResult login = shadowOf(picker).getNextStartedActivityForResult();
        // The login must be started for a result under request code 202.
        assertEquals(200 + 2, login.requestCode);

        // The OAuth screen is built from the picker's own intent and loads its authorize page into
        // its WebView.
        InstagramOAuthActivity oauth = Robolectric.buildActivity(InstagramOAuthActivity.class, login.intent).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) oauth.findViewById(R.id.web_view);
        // The redirect URI is URL-encoded as UTF-8 while the client id goes in as it is.
        assertEquals("https://api.instagram.com/oauth/authorize/?client_id="
                + app.getString(R.string.instagram_client_id) + "&redirect_uri="
                + java.net.URLEncoder.encode(app.getString(R.string.instagram_redirect_uri), "UTF-8")
                + "&response_type=code", shadowOf(web).getLastLoadedUrl());

        // A cancelled result with no data is handed back as Android does when the user leaves the
        // login.
        shadowOf(picker).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        step();
        assertEquals(app.getString(R.string.err_user_cancelled_login), dialogMessage());
        assertEquals(View.VISIBLE, instagram.connectCard.getVisibility());
        // After the cancel the tab still shows its connect card and its photo source still reports
        // no permission.
        assertFalse(instagram.photoSource.hasStoragePermission());
    }

    /**
     * Taps the camera cell, shoots one photo in CameraActivity (finishing it by hand, after a
     * turn of the phone, in multi mode) and hands its result back to the picker as Android does;
     * returns the photo's path.
     */
    private String shootWithTheCameraCell(ActivityController<FuzelPhotoPickerActivity> controller,
            boolean tapFinish) throws Exception {
        FuzelPhotoPickerActivity picker = controller.get();
        DevicePhotoFragment all = find(picker, DevicePhotoFragment.class);
        waitFor(() -> all.adapter != null);
        // Position 0 is the camera cell; clicking its photo view opens CameraActivity for a result
        // under request code 2.
        tap(all.recyclerView, 0, R.id.photo);
        ShadowActivity.IntentForResult toCamera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        assertEquals(2, toCamera.requestCode);

        // Pausing and stopping the picker follows the camera covering it, so its lifecycle matches
        // the real sequence before the result returns.
        controller.pause().stop();
        ActivityController<CameraActivity> cameraController =
                Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup();
        CameraActivity camera = cameraController.get();
        // The step runs what setup left on the looper before the shutter is pressed.
        step();
        camera.findViewById(R.id.btn_camera_shutter).performClick();
        if (tapFinish) {
            // Turning the phone keeps the photo taken
            camera = cameraController.recreate().get();
            step();
            camera.findViewById(R.id.btn_camera_finish).performClick();
        }
        // In either mode the camera has finished by now: after the finish button, or after the
        // shutter alone.
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        List<PhotoItem> taken = result.getParcelableArrayListExtra("result-photos");
        assertEquals(1, taken.size());
        // The shot is written to a real file whose path is the item's name.
        assertTrue(new File(taken.get(0).name).exists());

        // The picker restarts, receives the result, then resumes: the order in which Android
        // delivers onActivityResult ahead of onResume.
        controller.restart();
        shadowOf(picker).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), result);
        controller.resume();
        step();
        return taken.get(0).name;
    }

    // Helpers

    /** The picker's intent as HomeFragment's new-collage button builds it. */
    private Intent fromHome() {
        Intent intent = new Intent(app, FuzelPhotoPickerActivity.class);
        // With these values the picker keeps a selection of many photos instead of returning on
        // the first tap, as the pick-mode 2 tests show by contrast.
        intent.putExtra("pick-mode", 1);
        intent.putExtra("open-mode", 1);
        return intent;
    }

    private static ActivityController<FuzelPhotoPickerActivity> open(Intent intent) {
        ActivityController<FuzelPhotoPickerActivity> controller =
                Robolectric.buildActivity(FuzelPhotoPickerActivity.class, intent).setup();
        // The step runs the posts that create, start and resume leave on the main looper.
        step();
        return controller;
    }

    private void grantStorage() {
        // Both storage permissions are granted on the application shadow; call this before the
        // picker opens so its checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void grantStorageAndCamera() {
        grantStorage();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera id 0 with default info so CameraActivity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Answers the last permission request as the system dialog does. */
    private static void answerPermissions(Activity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all set to the same answer.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, answer);
        // As the platform's answer does, it ends the request in flight; else the next request is
        // refused at once with empty results
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Calls the activity's callback directly with the last request's code and permissions,
        // then steps so whatever it posts runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        step();
    }

    private int res(String type, String name) {
        // getIdentifier returns 0 when no resource has the name, and getString then throws.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** The text of the message dialog on top. */
    static String dialogMessage() {
        // The step lets a dialog shown from a post appear before the latest dialog's platform
        // message view is read.
        step();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A photo as the host keeps it: a JPEG file and its MediaStore row. */
    private String insertPhoto(String bucketId, String bucketName, long taken) throws Exception {
        // Each bucket name gets its own folder under the app's external files directory; mkdirs is
        // harmless when the folder exists.
        File dir = new File(app.getExternalFilesDir(null), bucketName);
        dir.mkdirs();
        // A 40 by 30 JPEG named by its taken time, so photos in one bucket need distinct times.
        File file = AppTests.writePhoto(new File(dir, "IMG_" + taken + ".jpg"), 40, 30, 0);
        GalleryStore.insert(file, bucketId, bucketName, taken);
        // The returned path is what PhotoItem.name holds later.
        return file.getPath();
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) throws Exception {
        // Waits until the fragment is attached, then looks it up again, since the condition keeps
        // nothing.
        waitFor(() -> AppTests.findFragment(activity, type) != null);
        return AppTests.findFragment(activity, type);
    }

    static AlbumListFragment albumTab(FragmentActivity activity, String provider) throws Exception {
        // Nothing waits here: the tab's fragment must already be added, the first one with the key
        // wins, and none gives an AssertionError naming the provider.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlbumListFragment && provider.equals(((AlbumListFragment) fragment).providerKey)) {
                return (AlbumListFragment) fragment;
            }
        }
        throw new AssertionError("no tab for " + provider);
    }

    /** Taps a grid cell once it is laid out: the view with the id, or the cell itself for 0. */
    static void tap(RecyclerView grid, int position, int viewId) throws Exception {
        // A view holder exists only once its cell is laid out and bound, so this first waits
        // through layout frames.
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? cell : cell.findViewById(viewId)).performClick();
        step();
    }

    /** The menu of the toolbar the fragment shows at its top. */
    static Menu toolbarMenu(Fragment fragment) {
        // Expects the fragment's root to be a ViewGroup whose first child is a Toolbar; any other
        // layout fails the casts.
        return ((Toolbar) ((ViewGroup) fragment.getView()).getChildAt(0)).getMenu();
    }

    /** Lets the main looper and the loaders' background threads run until the condition holds (400 frames at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of a 5 ms sleep and a 20 ms step, about 2 s of real time and 8 s of
        // looper clock.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(5);
            step();
        }
        // A last check after the loop turns a condition that never held into a failed assertion.
        assertTrue("timed out", condition.call());
    }
}
