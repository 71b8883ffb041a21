/*
 * Covers adding photos and reviews to destinations, spots and foods through the shared
 * place-screen helpers. It tests the photo index grid, uploads from the camera and the gallery,
 * the sign-in gate and failed uploads, and reviews with their ratings and validation. Each upload
 * or review starts from a place's details screen and finishes in its own activity. Its result is
 * handed back to the place by hand before counts are checked. The private helpers open the first
 * spot or food, start an upload with a chosen source, submit a review, and write a small JPEG for
 * the app to read.
 */
package destination.id.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RatingBar;

import destination.id.android.activities.PhotoIndexActivity;
import destination.id.android.activities.UploadPhotoActivity;
import destination.id.android.activities.auth.MobileNumberInputActivity;
import destination.id.android.activities.destinations.DestinationDetailsActivity;
import destination.id.android.activities.foods.FoodDetailsActivity;
import destination.id.android.activities.foods.FoodIndexActivity;
import destination.id.android.activities.reviews.AddReviewActivity;
import destination.id.android.activities.spots.SpotDetailsActivity;
import destination.id.android.activities.spots.SpotIndexActivity;
import destination.id.android.core.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhotoTest extends PlacesBase {

    @Test
    public void photoIndexShowsAllPhotosInTwoColumns() throws Exception {
        // After reseeding, the details screen shows five photo rows, while the index shows all six
        // in a two-column vertical grid.
        reseed(s -> sixPhotos(item(s, "destinations", 1)));
        DestinationDetailsActivity bali = open(launch(), "Bali");
        assertEquals(5, rows(bali.findViewById(R.id.photoRecyclerView)).size());
        click(bali, "Lihat semua foto");
        RecyclerView rv = next(bali, PhotoIndexActivity.class).findViewById(R.id.recyclerView);
        assertEquals(6, rows(rv).size());
        GridLayoutManager grid = (GridLayoutManager) rv.getLayoutManager();
        assertEquals(asList(2, RecyclerView.VERTICAL), asList(grid.getSpanCount(), grid.getOrientation()));
    }

    @Test
    public void photoFromTheCameraShowsAmongTheDestinationsPhotos() throws Exception {
        signIn("budi@example.com", "budi1234");
        DestinationDetailsActivity bali = open(launch(), "Bali");
        // Option 0 of the source dialog is the camera. The next started intent is an image
        // capture, and the test writes its EXTRA_OUTPUT file before returning OK.
        UploadPhotoActivity upload = upload(bali, 0);
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        uploaded(bali, upload, 4);
        // The new photo is fourth, and its URL is built from the server base with the api path
        // swapped for the photo upload path, not a local file.
        assertTrue(bali.getDestination().getPhotos().get(3).getPhotoURL().startsWith(server.baseUrl().replace("/api/", "/photos/upload-")));
    }

    @Test
    public void photoFromTheGalleryShowsAmongTheSpotsPhotos() throws Exception {
        signIn("budi@example.com", "budi1234");
        Activity kuta = first(open(launch(), "Bali"), "Wisata", SpotIndexActivity.class, SpotDetailsActivity.class, "spot");
        // Option 1 goes through a chooser that wraps an ACTION_PICK for images, and the result
        // returns the picked file's uri as its data.
        UploadPhotoActivity upload = upload(kuta, 1);
        Intent chooser = shadowOf(upload).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(asList(Intent.ACTION_PICK, "image/*"), asList(pick.getAction(), pick.getType()));
        // The picked file is written to the app's cache dir so the app can open it from the
        // returned file uri.
        Uri picked = Uri.fromFile(jpeg(new File(app().getCacheDir(), "picked.jpg")));
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        uploaded(kuta, upload, 3);
    }

    @Test
    public void uploadNeedsTheSignInAndACancelledCameraPostsNothing() throws Exception {
        DestinationDetailsActivity bali = open(launch(), "Bali");
        // An option of -1 skips the source dialog, because without a session the upload screen
        // starts sign-in instead.
        UploadPhotoActivity upload = upload(bali, -1);
        Intent login = shadowOf(upload).getNextStartedActivity();
        assertEquals(MobileNumberInputActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(upload).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(upload.isFinishing());

        signIn("budi@example.com", "budi1234");
        upload = upload(bali, 0);
        // A cancelled camera result keeps the upload screen open and adds nothing.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(upload.isFinishing());
        // with no server the upload gives up and adds nothing
        serverUnreachable();
        upload = upload(bali, 0);
        Intent camera = shadowOf(upload).getNextStartedActivity();
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(upload::isFinishing);
        // The destination still has three photos, the count it had before any upload in this test.
        assertEquals(3, bali.getDestination().getPhotos().size());
    }

    @Test
    public void reviewOfTheDestinationShowsWithItsRating() {
        signIn("budi@example.com", "budi1234");
        DestinationDetailsActivity bali = open(launch(), "Bali");
        // The new review shows as row 1 with its own rating of 1, and the destination's overall
        // rating bar reads 3 afterwards.
        reviewed(bali, review(bali, 1, "Ramai tapi indah"));
        RecyclerView reviews = bali.findViewById(R.id.reviewRecyclerView);
        // rows joins each row's texts with bars, so the pattern matches the author, any date and
        // the review text.
        assertTrue(rows(reviews).get(1).matches("Budi Santoso\\|.+\\|Ramai tapi indah"));
        assertEquals(1, (int) ((RatingBar) reviews.getChildAt(1).findViewById(R.id.rating_bar)).getRating());
        assertEquals(3, (int) ((RatingBar) bali.findViewById(R.id.rating)).getRating());
    }

    @Test
    public void reviewOfSpotOrFoodNeedsARatingAndAText() {
        signIn("budi@example.com", "budi1234");
        DestinationDetailsActivity bali = open(launch(), "Bali");
        for (Activity place : asList(first(bali, "Wisata", SpotIndexActivity.class, SpotDetailsActivity.class, "spot"),
                first(bali, "Kuliner", FoodIndexActivity.class, FoodDetailsActivity.class, "food"))) {
            // A rating of 0 counts as no rating, so the first submit fails on the rating. A
            // comment of only spaces is then refused as empty.
            AddReviewActivity review = review(place, 0, "Lumayan");
            assertEquals("Mohon masukan rating", lastDialogMessage());
            ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(2);
            ((EditText) review.findViewById(R.id.commentEditText)).setText("  ");
            review.findViewById(R.id.submitButton).performClick();
            assertEquals("Mohon masukan komentar anda", lastDialogMessage());
            ((EditText) review.findViewById(R.id.commentEditText)).setText("Lumayan");
            review.findViewById(R.id.submitButton).performClick();
            reviewed(place, review);
            assertTrue(rows(place.findViewById(R.id.reviewRecyclerView)).get(0).matches("Budi Santoso\\|.+\\|Lumayan"));
            // The place's overall rating bar then reads the 2 given in this review.
            assertEquals(2, (int) ((RatingBar) place.findViewById(R.id.rating)).getRating());
        }
    }

    /**
     * Opens the list behind the given button on a destination, taps its first row and returns the
     * details activity. It first waits until the Preferences key built from the type and id 1
     * holds a positive value.
     */
    private Activity first(Activity destination, String button, Class<? extends Activity> index, Class<? extends Activity> details, String type) {
        click(destination, button);
        Activity list = next(destination, index);
        tap(list.findViewById(R.id.recyclerView), 0);
        Activity place = next(list, details);
        waitFor(() -> new Preferences(app()).getLong(type + ":1") > 0);
        return place;
    }

    /**
     * Grants camera and storage permissions, opens the upload screen from the place, and clicks
     * the given row of its source dialog. A negative option leaves the dialog untouched, for the
     * signed-out case where sign-in is started instead.
     */
    private UploadPhotoActivity upload(Activity place, int option) {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(place, "Tambah Foto");
        UploadPhotoActivity upload = next(place, UploadPhotoActivity.class);
        if (option >= 0) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        return upload;
    }

    /** Back on the place once the upload is done: the photo shows, and still after a refresh from the server. */
    private void uploaded(Activity place, UploadPhotoActivity upload, int photos) throws Exception {
        waitFor(upload::isFinishing);
        // Results are not passed between activities on their own here, so the place is handed the
        // upload screen's result explicitly.
        shadowOf(place).receiveResult(upload.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(photos, rows(place.findViewById(R.id.photoRecyclerView)).size());
        refresh(place);
        assertEquals(photos, ((ViewPager) place.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    /**
     * Opens the review form, sets the rating and text, and submits once. It returns the form so
     * callers can check the dialog it raised or wait for it to finish.
     */
    private AddReviewActivity review(Activity place, float rating, String text) {
        click(place, "Tulis Ulasan");
        AddReviewActivity review = next(place, AddReviewActivity.class);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(rating);
        ((EditText) review.findViewById(R.id.commentEditText)).setText(text);
        review.findViewById(R.id.submitButton).performClick();
        return review;
    }

    /**
     * Waits for the form to finish, then passes its actual result code back to the place, so the
     * place handles it as it would a real return.
     */
    private void reviewed(Activity place, AddReviewActivity review) {
        waitFor(review::isFinishing);
        shadowOf(place).receiveResult(review.getIntent(), shadowOf(review).getResultCode(), null);
    }

    /**
     * Writes an 8 by 8 ARGB bitmap to the file as a JPEG at quality 90 and returns that file, so
     * callers can wrap it in a uri.
     */
    private static File jpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
