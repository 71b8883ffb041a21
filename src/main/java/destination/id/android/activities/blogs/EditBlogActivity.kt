/*
 * Lets a signed-in user edit one stored blog post: its title, content, linked destination and
 * optionally a new photo, then posts the changes to the server. onCreate loads the post by the
 * "id" extra and fills the form. Picking a destination or a photo leaves the activity and comes
 * back through onActivityResult, which updates destinationID or photoImage. Submitting validates
 * the form, uploads with AsyncHttpClient and writes the returned post into Realm before closing.
 * The camera capture and the upload both use temporaryImageFile, so a capture is decoded into
 * photoImage before that file is overwritten for upload.
 */
package destination.id.android.activities.blogs

import android.Manifest
import android.app.Activity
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
import android.view.View
import android.view.animation.AnimationUtils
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
import destination.id.android.activities.destinations.DestinationSelectionActivity
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Validator
import destination.id.android.models.Blog
import destination.id.android.models.Destination

import io.realm.Realm

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

import kotlinx.android.synthetic.main.activity_edit_blog.*


class EditBlogActivity: LoginRequiredActivity() {
    lateinit var blog: Blog
    // Id sent as the "destination" parameter; it starts as the post's own destination and is
    // replaced when a new one is picked.
    var destinationID: Int = 0
    // Stays null until a new photo is taken or picked; submit attaches a "photo" part only when it
    // is set.
    var photoImage: Bitmap? = null
    // Assigned in onCreate before any click or result handler can use it.
    lateinit var temporaryImageFile: File
    // Request codes that route results back to onActivityResult and onRequestPermissionsResult;
    // each must stay distinct.
    val PERMISSION_CAMERA = 12
    val CAMERA = 13
    val GALLERY = 14
    val DESTINATION = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_blog)
        temporaryImageFile = File(getExternalFilesDir(null), "temp_camera_capture.jpeg")

        blog = Blog.get(intent.getIntExtra("id", 0))
        titleEditText.setText(blog.title)
        contentEditText.setText(blog.content)

        // The label animation check runs before the text is set, so it fires only while the view
        // is still empty.
        this.destinationID = blog.destinationID
        if (destinationTextView.text.toString().length == 0) {
            destinationLabel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
        }
        destinationTextView.text = blog.destinationName.toString()
        destinationTextView.visibility = View.VISIBLE

        // first() needs at least one photo on the post; an empty list throws here.
        photo.setImageURI(Uri.parse(blog.photos.first().photoURL))
    }

    // MARK: - Actions
    fun destinationOnClick(view: View) {
        startActivityForResult(Intent(this, DestinationSelectionActivity::class.java), DESTINATION)
    }

    fun photoOnClick(view: View) {
        // Both camera and storage access are needed before the options dialog opens; otherwise
        // both are requested together and the dialog opens from the permission callback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, perms, PERMISSION_CAMERA)
        } else {
            openOptionsDialog()
        }
    }

    @Throws(FileNotFoundException::class)
    fun submitButtonOnClick(view: View) {
        // Checks run in order title, destination, content; the first empty field shows its alert
        // and stops the submit.
        if (!Validator.validateMinLength(titleEditText, 1)) {
            Alert.dialog(this, "Mohon isi judul blog")
            return
        }

        if (!Validator.validateMinLength(destinationTextView, 1)) {
            Alert.dialog(this, "Mohon pilih destinasi terkait")
            return
        }

        if (!Validator.validateMinLength(contentEditText, 1)) {
            Alert.dialog(this, "Mohon isi kontent blog")
            return
        }

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = RequestParams()
        params.put("token", API.TOKEN)
        params.put("session_key", Preferences(this).getString("sessionKey"))
        params.put("title", titleEditText.text.toString())
        params.put("content", contentEditText.text.toString())
        params.put("destination", destinationID)

        if (photoImage != null) { params.put("photo", createFile(photoImage!!)) }

        val client = AsyncHttpClient()
        // Two retries, each attempt timing out after 180000 ms, which is three minutes, to allow
        // slow photo uploads.
        client.setMaxRetriesAndTimeout(2, 180000)

        client.post(API.BASE_URL + "blogs/" + blog.id + "/edit", params, object: AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                var responseJSON: JsonObject? = null
                try {
                    responseJSON = JsonParser().parse(String(responseBody, Charsets.UTF_8)).asJsonObject
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: JsonParseException) {
                    // A body that is not JSON is treated as a failed request, so the user sees the
                    // same connection alert.
                    onFailure(statusCode, headers, responseBody, e)
                    return
                }
                val realm = Realm.getDefaultInstance()

                // Stores the updated post from the server response, so lists read from Realm show
                // the edit after this activity closes.
                realm.executeTransaction(object: Realm.Transaction {
                    override fun execute(realm: Realm) {
                        Blog.fromJSON(responseJSON!!, realm)
                    }
                })

                // RESULT_OK tells the caller the post changed.
                setResult(Activity.RESULT_OK)
                finish()
                Toast.makeText(this@EditBlogActivity, "Blog berhasil diubah", Toast.LENGTH_LONG).show()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                Alert.dialog(this@EditBlogActivity, "Koneksi sedang tidak stabil, silahkan coba kembali")
            }

            // The library runs this after success or failure, so the loading dialog is closed on
            // both paths.
            override fun onFinish() {
                loadingDialog.dismiss()
            }
        })
    }

    // MARK: Utilities
    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Lets a file:// URI be handed to the camera app
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        // Deleting and recreating an empty file gives the camera app a fresh target. If that
        // fails, the activity closes rather than launching a capture with nowhere to write.
        temporaryImageFile.delete()

        try {
            FileOutputStream(temporaryImageFile).close()
        } catch (ex: IOException) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [1]", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temporaryImageFile))
        startActivityForResult(intent, CAMERA)
    }

    // A null intent is ignored, leaving the current photo and photoImage unchanged. data.data is
    // the URI of the picked image.
    fun processImageFromGallery(data: Intent?) {
        if (data != null) {
            try {
                photoImage = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                photo.setImageBitmap(photoImage)
                photoLabel.visibility = View.GONE
            } catch (e: IOException) {
                Alert.dialog(this, "Maaf terjadi kesalahan, silahkan coba kembali")
            }

        }
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // The last argument true applies filtering, which gives a smoother result after rotation.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun openOptionsDialog() {
        val items = arrayOf<CharSequence>("Ambil Gambar", "Pilih dari Galeri", "Batal")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Pilihan")
        // Index 0 opens the camera and index 1 the gallery picker. Index 2, "Batal", runs neither
        // branch and only closes the dialog.
        builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
            if (item == 0) { openCamera()
            } else if (item == 1) {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"

                startActivityForResult(
                        Intent.createChooser(intent, "Choose File"), GALLERY)
            }
        })
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so the previous photo and destination stay as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA) {
                photoImage = setupImageFromCamera()
                photo.setImageBitmap(photoImage)
                photoLabel.visibility = View.GONE
            } else if (requestCode == GALLERY) {
                processImageFromGallery(data)
            }
            else if (requestCode == DESTINATION) {
                // The selection screen must return an "id" extra that Destination.get resolves; a
                // missing destination throws on the non-null assertion.
                val destination = Destination.get(data!!.getIntExtra("id", 0))!!

                this.destinationID = destination.id
                if (destinationTextView.text.toString().length == 0) {
                    destinationLabel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
                }
                destinationTextView.text = destination.name.toString()
                destinationTextView.visibility = View.VISIBLE
            }
        }
    }

    // Reads the capture the camera app wrote to temporaryImageFile, then corrects its rotation
    // from EXIF data.
    fun setupImageFromCamera(): Bitmap? {
        var bitmap: Bitmap? = null
        val filePath = temporaryImageFile.absolutePath

        try {
            bitmap = BitmapFactory.decodeFile(filePath)
        } catch (outOfMemoryError: OutOfMemoryError) {
            try {
                val options = BitmapFactory.Options()
                // On OutOfMemoryError, the decode is retried at half width and half height. For
                // example, a 4000x3000 capture becomes 2000x1500, which is a quarter of the
                // pixels.
                options.inSampleSize = 2
                bitmap = BitmapFactory.decodeFile(filePath, options)
            } catch (exception: Exception) {
                exception.printStackTrace()
                Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [2.1]", Toast.LENGTH_LONG).show()
                finish()
                return null
            }

        }

        val ei = ExifInterface(filePath)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        // Only the 90 and 180 degree EXIF orientations are corrected; any other value returns the
        // bitmap as decoded.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            bitmap = rotateImage(bitmap!!, 90f)
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            bitmap = rotateImage(bitmap!!, 180f)
        }

        return bitmap
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result decides, which is the camera permission because it was requested
        // first.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openOptionsDialog()
        } else {
            Alert.dialog(this, "Maaf dengan tidak mengijinkan akses kamera dan penyimpanan, tahapan perubahan foto tidak dapat dilanjutkan.")
        }
    }

    // MARK: Utilities
    fun createFile(image: Bitmap): File? {
        val bytes = ByteArrayOutputStream()
        // JPEG quality 60 keeps the upload small, and the bytes are written into the shared
        // temporary file.
        image.compress(Bitmap.CompressFormat.JPEG, 60, bytes)

        // The upload reuses the camera path, which overwrites any capture; that is harmless
        // because the capture was already decoded into photoImage.
        try {
            temporaryImageFile.createNewFile()
            val fos = FileOutputStream(temporaryImageFile)
            fos.write(bytes.toByteArray())
            fos.close()
            return temporaryImageFile
        } catch (e: FileNotFoundException) {
            Alert.dialog(this, "Maaf terjadi kesalahan, silahkan coba kembali")
            return null
        } catch (e: IOException) {
            Alert.dialog(this, "Maaf terjadi kesalahan, silahkan coba kembali")
            return null
        }

    }
}
