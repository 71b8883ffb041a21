/*
 * Lets a signed-in user take or pick a photo, upload it for a record and store the server's reply
 * locally. onCreate fixes a temporary JPEG path and checks permissions; once they are granted, a
 * dialog offers camera, gallery or cancel. Camera and gallery results come back through
 * onActivityResult. There the picture is decoded into the shared image field, turned upright by
 * its EXIF tag for camera shots, shown, and passed to submitPhoto. submitPhoto recompresses it
 * into the same temporary file, posts it with the launching intent's "id" and "type" extras, and
 * on success links the parsed Photo to the local object chosen by the "code" extra.
 */
package destination.id.android.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.Toast

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import destination.id.android.R
import destination.id.android.activities.auth.LoginRequiredActivity
import destination.id.android.core.API
import destination.id.android.core.Constant
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.models.Destination
import destination.id.android.models.Event
import destination.id.android.models.Food
import destination.id.android.models.Hospital
import destination.id.android.models.Hotel
import destination.id.android.models.Photo
import destination.id.android.models.Shop
import destination.id.android.models.Spot

import io.realm.Realm

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException


class UploadPhotoActivity : LoginRequiredActivity() {

    /**
     * Request codes: PERMISSION_CAMERA tags the permission request, and CAMERA and GALLERY tag the
     * two startActivityForResult calls so onActivityResult can tell which picker answered.
     */
    val PERMISSION_CAMERA : Int = 1;
    val CAMERA: Int = 2;
    val GALLERY: Int = 3;

    /**
     * Holds the decoded picture between onActivityResult and submitPhoto; it is null until a
     * picker returns and stays null if a gallery pick cannot be read.
     */
    var image: Bitmap? = null;
    /**
     * Set in onCreate before any other method uses it; the same file first receives the camera
     * output and is then overwritten with the recompressed upload.
     */
    lateinit var temporaryImageFile: File;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photo);

        // The camera app writes to this path through the file URI built in openCamera.
        temporaryImageFile = File(this.getExternalFilesDir(null), "temp_camera_capture.jpeg");

        // The option dialog appears either right away or later from onRequestPermissionsResult.
        checkPermissionCamera();
    }

    fun openOptionsDialog(): Unit {

        // Order matters: the click handler maps index 0 to the camera, index 1 to the gallery and
        // any other index to finishing the activity.
        val options = arrayOf<CharSequence>("Ambil Gambar", "Pilih dari Galeri", "Batal");

        val builder = AlertDialog.Builder(this);
        builder.setTitle("Upload Photo");
        // Not cancelable, so the dialog closes only through one of its three options.
        builder.setCancelable(false);

        builder.setItems(options, DialogInterface.OnClickListener { _: DialogInterface, i: Int ->
            if (i == 0) {
                openCamera();
            } else if (i == 1) {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.type = "image/*";
                // The chosen image URI comes back in the result intent's data under requestCode
                // GALLERY.
                startActivityForResult(Intent.createChooser(intent, "Choose File"), GALLERY);
            } else {
                finish();
            }
        });

        builder.show();

    }

    fun openCamera(): Unit {

        // A default VM policy lets a file:// URI be handed to the camera app
        val builder = StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Deleting and then recreating leaves the file empty, not holding an earlier capture,
        // until the camera writes to it.
        temporaryImageFile.delete();

        try {
            // Opening and closing the stream creates the empty file; a failure here ends the
            // activity before the camera starts.
            val fileOutputStream = FileOutputStream(temporaryImageFile);
            fileOutputStream.close();
        } catch (e: IOException) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [1]", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size picture to this file instead of returning it in the
        // result intent, so onActivityResult reads it back from temporaryImageFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temporaryImageFile));
        startActivityForResult(intent, CAMERA);

    }

    private fun checkPermissionCamera(): Unit {

        // Both camera and storage read access are needed before the dialog is shown; if either is
        // missing, both are requested together under PERMISSION_CAMERA.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openOptionsDialog();
        } else {
            val permissions = arrayOf<String>(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            );
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_CAMERA);
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults follows the order of the request array, so index 0 is the CAMERA grant.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openOptionsDialog();
        } else {
            Toast.makeText(this, "Maaf dengan tidak mengijinkan akses kamera dan penyimpanan, tahapan perubahan foto tidak dapat dilanjutkan.", Toast.LENGTH_LONG).show();
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of the parent class's login flow are not photos and are left to it.
        if (requestCode == this.LOGIN_REQUIRED) {
            return;
        }

        // A cancel from either picker leaves the activity open with nothing uploaded; any other
        // non-OK code ends it.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (resultCode != RESULT_OK) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (requestCode == CAMERA) {
            val path = temporaryImageFile.absolutePath;

            try {
                // A full-resolution decode is tried first. On OutOfMemoryError the decode is
                // retried with inSampleSize 2, which halves each side, so a 4000x3000 shot decodes
                // as 2000x1500 using a quarter of the memory.
                image = BitmapFactory.decodeFile(path);
            } catch (e: OutOfMemoryError) {
                try {
                    val options = BitmapFactory.Options();
                    options.inSampleSize = 2;
                    image = BitmapFactory.decodeFile(path, options);
                } catch (exception: Exception) {
                    exception.printStackTrace();
                    Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [2.1]", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            // The EXIF tag is read from the same path so the bitmap can be turned upright before
            // display and upload; tag values other than 90 and 180 leave it as decoded.
            val ei: ExifInterface = ExifInterface(path);
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                image = rotateImage(image!!, 90f);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                image = rotateImage(image!!, 180f);
            }
        } else if (requestCode == GALLERY) {
            processImageFromGallery(data);
            // An unreadable pick has nothing to upload.
            if (image == null) return;
        }

        // Both branches reach here with image set, so the preview shows the same bitmap that
        // submitPhoto compresses.
        val imageView = findViewById<ImageView>(R.id.photo);
        imageView.setImageBitmap(image);

        submitPhoto();

    }

    private fun submitPhoto(): Unit {

        // The dialog stays up during the network call and is dismissed in onFinish, which the
        // handler runs after onSuccess or onFailure.
        val loadingDialog = LoadingDialog(this);
        loadingDialog.show();

        val bytes = ByteArrayOutputStream();
        // Quality 60 re-encodes every upload as JPEG, gallery picks included; the rotation applied
        // earlier is now part of the pixels.
        image!!.compress(Bitmap.CompressFormat.JPEG, 60, bytes);

        try {
            // Overwrites the camera capture with the compressed bytes; RequestParams attaches this
            // same file as "photo".
            val f = temporaryImageFile;
            f.createNewFile();
            val fos = FileOutputStream(f);
            fos.write(bytes.toByteArray());
            fos.close();
        } catch (e: FileNotFoundException) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show();
            finish();
            return;
        } catch (e: IOException) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // type serves both as the form field carrying the id and as the last URL segment: with
        // type "spot" and id 7, spot=7 is posted to BASE_URL + "photos/spot".
        val id = this.intent.getIntExtra("id", 0);
        val type = this.intent.getStringExtra("type");

        val requestParams: RequestParams = RequestParams();
        requestParams.put("token", API.TOKEN);
        requestParams.put("session_key", Preferences(this).getString("sessionKey"));
        requestParams.put(type, id);
        requestParams.put("photo", temporaryImageFile);

        val httpClient: AsyncHttpClient = AsyncHttpClient();
        // Up to two retries, each with a 180000 ms (three-minute) timeout.
        httpClient.setMaxRetriesAndTimeout(2, 180000);
        httpClient.post(API.BASE_URL + "photos/" + type, requestParams, object: AsyncHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>, responseBody: ByteArray) {
                var responseJSON: JsonObject? = null;

                try {
                    // Malformed JSON is forwarded to onFailure, so the user sees the same message
                    // as for a network error.
                    responseJSON = JsonParser().parse(String(responseBody)).asJsonObject;
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace();
                } catch (e: JsonParseException) {
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }

                // "code" picks which model receives the photo and is also passed to
                // Photo.fromJSON; it is read separately from "type", so the caller must keep both
                // pointing at the same kind of record.
                val code = intent.getIntExtra("code", 0);
                val realm = Realm.getDefaultInstance();

                // executeTransaction commits the block as a whole, or cancels it if the block
                // throws.
                realm.executeTransaction(object: Realm.Transaction {
                    override fun execute(transactionRealm: Realm) {
                        val photo = Photo.fromJSON(responseJSON, realm, code);

                        // If code matches none of these constants, the photo is linked to no
                        // object.
                        if (code == Constant.DESTINATION_TYPE_CODE) {
                            val destination = Destination.get(id)!!;
                            destination.photos!!.add(photo);
                        } else if (code == Constant.EVENT_TYPE_CODE) {
                            val event = Event.get(id);
                            event.photos.add(photo);
                        } else if (code == Constant.FOOD_TYPE_CODE) {
                            val food = Food.get(id);
                            food.photos.add(photo);
                        } else if (code == Constant.HOSPITAL_TYPE_CODE) {
                            val hospital = Hospital.get(id);
                            hospital.photos.add(photo);
                        } else if (code == Constant.HOTEL_TYPE_CODE) {
                            val hotel = Hotel.get(id);
                            hotel.photos.add(photo);
                        } else if (code == Constant.SHOP_TYPE_CODE) {
                            val shop = Shop.get(id);
                            shop.photos.add(photo);
                        } else if (code == Constant.SPOT_TYPE_CODE) {
                            val spot = Spot.get(id);
                            spot.photos.add(photo);
                        }
                    }
                });

                // Ends the activity once the local store is updated; onFinish then dismisses the
                // loading dialog.
                Toast.makeText(this@UploadPhotoActivity, "Berhasil menambahkan foto", Toast.LENGTH_LONG).show();
                finish();
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable) {
                // HTTP errors and the parse failure forwarded from onSuccess both end the activity
                // with this message.
                Toast.makeText(this@UploadPhotoActivity, "Koneksi sedang tidak stabil, silahkan coba kembali", Toast.LENGTH_LONG).show();
                finish();
            }

            override fun onFinish() {
                loadingDialog.dismiss();
            }

        });

    }

    /**
     * Sets image only on a successful read. With null data, image is left as it was; a read error
     * shows a toast and finishes the activity.
     */
    private fun processImageFromGallery(data: Intent?): Unit {

        if (data != null) {
            try {
                image = MediaStore.Images.Media.getBitmap(this.contentResolver, data.data);
            } catch (e: IOException) {
                Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     * Builds a new bitmap through a rotation matrix: at 90 degrees a 4000x3000 source becomes
     * 3000x4000, and filter true smooths the resampled pixels.
     */
    private fun rotateImage(source: Bitmap, angle: Float) : Bitmap {

        val matrix = Matrix()
        matrix.postRotate(angle)

        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true
        );

    }

}
