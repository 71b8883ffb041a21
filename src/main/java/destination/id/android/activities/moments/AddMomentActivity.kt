/*
 * Lets the user pick a photo from the camera or the gallery, add a description and upload both as
 * a moment. Creation starts with a permission check that leads to a chooser dialog. The camera
 * path writes into a shared temporary file, while the gallery path decodes the picked content URI.
 * Both paths fill the image field, which onActivityResult shows in the photo view. Submitting
 * re-encodes that bitmap as JPEG into the same file, posts it, and stores the JSON reply as a
 * Moment in Realm before closing.
 */
package destination.id.android.activities.moments

import android.Manifest
import android.content.Context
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
import android.view.View
import android.widget.EditText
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
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Validator
import destination.id.android.models.Moment

import io.realm.Realm

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

import kotlin.text.Charsets


class AddMomentActivity : LoginRequiredActivity() {

    /**
     * Assigned in onCreate and used twice: as the camera's output target and as the upload
     * payload, so submitting overwrites the captured picture.
     */
    lateinit var temporaryImageFile: File
    /**
     * PERMISSION_CAMERA is the requestPermissions code, while CAMERA and GALLERY are
     * startActivityForResult codes that onActivityResult uses to tell the two picker paths apart.
     */
    val PERMISSION_CAMERA = 1
    val CAMERA = 2
    val GALLERY = 3
    /**
     * Stays null until a photo is decoded, and submitButtonOnClick refuses to upload while it is
     * null.
     */
    var image: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_moment)

        // The fixed name in the app's external files directory means each capture replaces the
        // previous one.
        temporaryImageFile = File(getExternalFilesDir(null), "temp_camera_capture.jpeg")

        checkPermissionCamera()
    }

    fun openOptionsDialog() {
        val items = arrayOf("Ambil Gambar", "Pilih dari Galeri", "Batal")

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Pilihan")
        dialogBuilder.setCancelable(false)
        // Index 0 opens the camera, index 1 the gallery, and any other index, here the third item,
        // closes the activity; the dialog cannot be cancelled, so the user must tap an item.
        dialogBuilder.setItems(items, { dialogInterface, i ->
            if (i == 0) {
                openCamera()
            } else if (i == 1) {
                var intent = Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                // The picked image comes back to onActivityResult under the GALLERY code.
                startActivityForResult(Intent.createChooser(intent, "Choose File"), GALLERY)
            } else {
                finish()
            }
        })

        var dialog = dialogBuilder.create()
        dialog.show()
    }

    fun openCamera() {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        // make sure no cache file
        temporaryImageFile.delete()

        try {
            // Opening and closing a stream leaves an empty file for the camera app to write into;
            // failure ends the activity with error [1].
            val temporaryImageCaptured = FileOutputStream(temporaryImageFile)
            temporaryImageCaptured.close()

        } catch (e: IOException) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [1]", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val intentPicture = Intent("android.media.action.IMAGE_CAPTURE")

        // With EXTRA_OUTPUT the camera writes the full-size picture to the file, and
        // onActivityResult reads it back from there.
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temporaryImageFile))
        startActivityForResult(intentPicture, CAMERA)
    }

    private fun checkPermissionCamera() {
        // Only when both permissions are already held does the dialog open directly; otherwise it
        // waits for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openOptionsDialog()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // an interrupted permission request delivers empty results
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0], the camera entry listed first in the request, decides here;
            // the storage result is not read.
            openOptionsDialog()
        } else {
            Toast.makeText(this, "Maaf dengan tidak mengijinkan akses kamera dan penyimpanan, tahapan perubahan foto tidak dapat dilanjutkan.",
                    Toast.LENGTH_LONG).show()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for LOGIN_REQUIRED are left to the base class.
        if (requestCode == LOGIN_REQUIRED) {
            return
        }

        // A cancelled pick returns without touching the image or the view.
        if (resultCode == RESULT_CANCELED) {
            return
        }

        if (resultCode != RESULT_OK) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        if (requestCode == CAMERA) {

            val picturePath = temporaryImageFile.absolutePath
            try {
                // The first attempt decodes at full size; on OutOfMemoryError the retry uses
                // inSampleSize 2, halving each side, so a 4000x3000 photo decodes as 2000x1500, a
                // quarter of the pixels.
                image = BitmapFactory.decodeFile(picturePath)
            } catch (e: OutOfMemoryError) {
                try {
                    val opts = BitmapFactory.Options()
                    opts.inSampleSize = 2
                    image = BitmapFactory.decodeFile(picturePath, opts)
                } catch (e: Exception) {
                    e.printStackTrace()

                    Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [2.1]", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
            }

            // The decoded bitmap ignores EXIF orientation, so the tag is read from the file; only
            // 90 and 180 are corrected, and any other value leaves the bitmap as decoded.
            val exif = ExifInterface(picturePath)
            val exifOrientation: Int

            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                image = rotateImage(image!!, 90f)
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                image = rotateImage(image!!, 180f)
            }
        } else if (requestCode == GALLERY) {
            processImageFromGallery(data)
        }

        // This runs for both paths, and if image is still null the view is cleared.
        val image_view = findViewById(R.id.photo) as ImageView

        image_view.setImageBitmap(image)
    }

    @Throws(FileNotFoundException::class)
    fun submitButtonOnClick(view: View) {
        val descriptionEditText = findViewById(R.id.descriptionEditText) as EditText

        // A minimum length of 1 means any non-empty description passes.
        if (!Validator.validateMinLength(descriptionEditText, 1)) {
            Alert.dialog(this, "Mohon masukan deskripsi foto")
            return
        }

        if (image == null) {
            Alert.dialog(this, "Mohon pilih foto terlebih dahulu")
            return
        }

        val context: Context = this
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()

        // convert bitmap to stream
        val bs = ByteArrayOutputStream()
        // The upload is always this quality-60 JPEG re-encoding, even for gallery photos, written
        // over the temporary file.
        image!!.compress(Bitmap.CompressFormat.JPEG, 60, bs)

        try {
            // createNewFile just returns false when the file exists, and the FileOutputStream then
            // truncates it before writing.
            temporaryImageFile.createNewFile()
            val fo = FileOutputStream(temporaryImageFile)
            fo.write(bs.toByteArray())
            fo.close()
        } catch (e: FileNotFoundException) {
            Toast.makeText(context, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show()
            finish()
            return
        } catch (e: IOException) {
            Toast.makeText(context, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val params = RequestParams()
        params.put("token", API.TOKEN)
        params.put("session_key", Preferences(context).getString("sessionKey"))
        params.put("content", (findViewById(R.id.descriptionEditText) as EditText).text.toString())
        params.put("photo", temporaryImageFile)

        val httpClient = AsyncHttpClient()
        // Allows up to 2 retries with a 180000 ms timeout, since photo uploads can be slow.
        httpClient.setMaxRetriesAndTimeout(2, 180 * 1000)
        httpClient.post(API.BASE_URL + "moments/add", params, object : AsyncHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>, responseBody: ByteArray) {
                var responseJSON: JsonObject? = null

                try {
                    val jsonParser = JsonParser()
                    // If the UTF-8 decode fails, responseJSON stays null and is still passed on to
                    // Moment.fromJSON.
                    val data = jsonParser.parse(String(responseBody, Charsets.UTF_8))
                    responseJSON = data.asJsonObject
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: JsonParseException) {
                    // Malformed JSON is routed to onFailure, so the user sees the same connection
                    // toast and the activity closes.
                    onFailure(statusCode, headers, responseBody, e)
                    return
                }

                val realm = Realm.getDefaultInstance()

                // Moment.fromJSON is given the outer realm, the same instance that runs this
                // transaction, so its writes happen inside it.
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(transactionRealm: Realm?) {
                        Moment.fromJSON(responseJSON, realm)
                    }
                })

                Toast.makeText(this@AddMomentActivity, "Berhasil menambahkan moment", Toast.LENGTH_LONG).show()

                finish()
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable) {
                Toast.makeText(this@AddMomentActivity, "Koneksi sedang tidak stabil, silahkan coba kembali", Toast.LENGTH_LONG).show()
                finish()
            }

            // Called after either onSuccess or onFailure, so the loading dialog is dismissed on
            // both outcomes.
            override fun onFinish() {
                loadingDialog.dismiss()
            }
        })
    }

    private fun processImageFromGallery(data: Intent?) {
        if (data != null) {
            try {
                // A null intent leaves image unchanged; after an IOException the activity
                // finishes, but onActivityResult still goes on to update the view.
                image = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
            } catch (e: IOException) {
                Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    // Helper method to rotate bitmap
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        // Filtering is enabled, and the result is a new bitmap whose sides swap for 90 degrees, so
        // 4000x3000 becomes 3000x4000.
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                matrix, true)
    }

}
