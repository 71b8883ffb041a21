/*
 * An Android screen that collects a blog title, a related destination, body text and a photo,
 * uploads them as a multipart POST and saves the returned blog into Realm. The photo comes from
 * the camera, which writes into temporaryImageFile, or from the gallery, and both paths end by
 * setting photoImage and the preview view. onActivityResult tells the destination, camera and
 * gallery results apart by the request-code fields. On submit, temporaryImageFile is overwritten
 * with a recompressed JPEG of photoImage, so the same file serves as camera output and upload
 * body.
 */
package destination.id.android.activities.blogs

import android.app.Activity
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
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


class AddBlogActivity : LoginRequiredActivity() {

  /**
   * PERMISSION_CAMERA is passed to requestPermissions, while CAMERA, GALLERY and DESTINATION are
   * matched in onActivityResult, so these values must stay distinct.
   */
  val PERMISSION_CAMERA = 12
  val CAMERA = 13
  val GALLERY = 14
  val DESTINATION = 15

  /**
   * Assigned in onCreate and reused for every capture and every upload.
   */
  lateinit var temporaryImageFile: File
  /**
   * Stays null until a camera or gallery result arrives, and submit refuses to proceed while it is
   * null.
   */
  var photoImage: Bitmap? = null
  /**
   * Set only by a DESTINATION result from the selection screen.
   */
  var destination: Destination? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_add_blog)

    // Because the name is fixed, each capture or upload overwrites the previous contents of this
    // file.
    temporaryImageFile = File(getExternalFilesDir(null), "temp_camera_capture.jpeg")
  }

  fun destinationOnClick(view: View) {
    val intent = Intent(this, DestinationSelectionActivity::class.java)
    startActivityForResult(intent, DESTINATION)
  }

  fun photoOnClick(view: View) {
    val permissionCheckCamera = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
    val permissionCheckStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)

    // Both permissions are requested if either one is missing. After a grant, the options dialog
    // opens from onRequestPermissionsResult instead of here.
    if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED || permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
      val permissions = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE)
      ActivityCompat.requestPermissions(this, permissions, PERMISSION_CAMERA)
    } else {
      openOptionsDialog()
    }
  }

  fun submitButtonOnClick(view: View) {
    val titleEditText = findViewById<EditText>(R.id.titleEditText)
    // Checks run in order, and the first empty field shows its own message and stops the submit.
    if (!Validator.validateMinLength(titleEditText, 1)) {
      Alert.dialog(this, "Mohon isi judul blog")
      return
    }

    val destinationTextView = findViewById<TextView>(R.id.destinationTextView)
    // The destination text is filled only after a DESTINATION result, which is what the later
    // destination!! depends on.
    if (!Validator.validateMinLength(destinationTextView, 1)) {
      Alert.dialog(this, "Mohon pilih destinasi terkait")
      return
    }

    val contentEditText = findViewById<EditText>(R.id.contentEditText)
    if (!Validator.validateMinLength(contentEditText, 1)) {
      Alert.dialog(this, "Mohon isi kontent blog")
      return
    }

    if (photoImage == null) {
      Alert.dialog(this, "Mohon masukan foto terkait blog ini")
      return
    }

    val loading = LoadingDialog(this)
    loading.show()

    val params = RequestParams()
    val preferences = Preferences(this)
    params.put("token", API.TOKEN)
    params.put("session_key", preferences.getString("sessionKey"))
    params.put("title", findViewById<EditText>(R.id.titleEditText).text.toString())
    params.put("content", findViewById<EditText>(R.id.contentEditText).text.toString())
    params.put("destination", destination!!.id)
    params.put("photo", this.createFile(photoImage!!))

    val client = AsyncHttpClient()
    // Up to 2 retries, with a 180000 ms (three minute) timeout.
    client.setMaxRetriesAndTimeout(2, 180000)

    val activity = this
    client.post(API.BASE_URL + "blogs/add", params, object : AsyncHttpResponseHandler() {
      override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
        var responseJSON: JsonObject? = null
        // A body that is not valid JSON is passed on to onFailure, so the user sees the same
        // connection message. onFinish still dismisses the loading dialog.
        try {
          responseJSON = JsonParser().parse(String(responseBody)).asJsonObject
        } catch (e: UnsupportedEncodingException) {
          e.printStackTrace()
        } catch (e: JsonParseException) {
          onFailure(statusCode, headers, responseBody, e)
          return
        }

        val realm = Realm.getDefaultInstance()
        // Blog.fromJSON runs inside a transaction, so its Realm writes are committed together.
        realm.executeTransaction {
          Blog.fromJSON(responseJSON!!, realm)
        }

        // RESULT_OK tells the launching screen that a blog was created before this one closes.
        setResult(Activity.RESULT_OK)
        finish()
        Toast.makeText(activity, "Blog berhasil dibuat", Toast.LENGTH_LONG).show()
      }

      override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
        Alert.dialog(activity, "Koneksi sedang tidak stabil, silahkan coba kembali")
      }

      override fun onFinish() {
        loading.dismiss()
      }
    })
  }

  fun openCamera() {
    val builder = StrictMode.VmPolicy.Builder()
    StrictMode.setVmPolicy(builder.build())

    // The old capture is deleted and an empty file is created, so the camera writes into a fresh
    // file. If that creation fails, the screen closes.
    temporaryImageFile.delete()

    try {
      val temporaryImageFileStream = FileOutputStream(temporaryImageFile)
      temporaryImageFileStream.close()
    } catch (e: IOException) {
      Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [1]", Toast.LENGTH_LONG).show()
      this.finish()
      return
    }

    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // With EXTRA_OUTPUT the camera app writes the full image into this file. setupImageFromCamera
    // later reads the file and does not use the result intent.
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temporaryImageFile))
    startActivityForResult(takePictureIntent, CAMERA)
  }

  fun processImageFromGallery(data: Intent?) {
    if (data != null) {
      try {
        // The full image is decoded from the picked content URI. On IOException a dialog is shown
        // and any earlier photo is kept.
        photoImage = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
        findViewById<SimpleDraweeView>(R.id.photo).setImageBitmap(photoImage)

        val photoLabelLayout = findViewById<LinearLayout>(R.id.photoLabel)
        photoLabelLayout.visibility = View.GONE
      } catch (e: IOException) {
        Alert.dialog(this, "Maaf terjadi kesalahan, silahkan coba kembali")
      }

    }
  }

  private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle)
    // Passing true applies filtering while rotating. A 90 degree turn swaps the dimensions, so
    // 4000x3000 becomes 3000x4000.
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
  }

  fun openOptionsDialog() {
    val options = arrayOf<CharSequence>("Ambil Gambar", "Pilih dari Galeri", "Batal")

    val builder = AlertDialog.Builder(this)
    builder.setTitle("Pilihan")
    // Indices follow the options array: 0 opens the camera, 1 opens the gallery chooser, and 2
    // matches neither branch, so the dialog just closes.
    builder.setItems(options) { dialog, item ->
      if (item == 0) {
        this.openCamera()
      } else if (item == 1) {
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickPhoto.type = "image/*"
        startActivityForResult(Intent.createChooser(pickPhoto, "Choose File"), GALLERY)
      }
    }
    builder.show()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Cancelled or failed results leave the current photo and destination unchanged.
    if (resultCode != Activity.RESULT_OK) {
      return
    }

    if (requestCode == CAMERA) {
      photoImage = setupImageFromCamera()
      findViewById<SimpleDraweeView>(R.id.photo).setImageBitmap(photoImage)

      val photoLabelLayout = findViewById<LinearLayout>(R.id.photoLabel)
      photoLabelLayout.visibility = View.GONE

    } else if (requestCode == GALLERY) {
      this.processImageFromGallery(data)
    } else if (requestCode == DESTINATION) {
      // If the "id" extra is absent, getIntExtra falls back to 0.
      this.destination = Destination.get(data!!.getIntExtra("id", 0))

      val destinationTextView = findViewById<TextView>(R.id.destinationTextView)
      // Empty text means this is the first selection, so the label animation plays only once.
      if (destinationTextView.text.toString().isEmpty()) {
        val destinationLabelLayout = findViewById<TextView>(R.id.destinationLabel)
        destinationLabelLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_input_layout))
      }
      destinationTextView.text = this.destination!!.name.toString()
      destinationTextView.visibility = View.VISIBLE
    }
  }

  /**
   * Decodes the capture file and retries at half resolution if the first decode runs out of
   * memory. inSampleSize 2 turns 4000x3000 into 2000x1500. The bitmap is then turned upright using
   * the EXIF orientation tag.
   */
  fun setupImageFromCamera(): Bitmap? {

    val filePath = temporaryImageFile.absolutePath

    var bitmap: Bitmap? = null
    try {
      bitmap = BitmapFactory.decodeFile(filePath)
    } catch (e: OutOfMemoryError) {
      try {
        val options = BitmapFactory.Options()
        options.inSampleSize = 2
        bitmap = BitmapFactory.decodeFile(filePath, options)
      } catch (e2: Exception) {
        e2.printStackTrace()
        Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [2.1]", Toast.LENGTH_LONG).show()
        finish()
        return null
      }

    }

    //setup the orientation of the image
    val ei = ExifInterface(filePath)
    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
    // Only the 90 and 180 degree tags rotate the image, and every other orientation value is
    // returned as decoded.
    when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap!!, 90f)
      ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap!!, 180f)
    }

    return bitmap
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // Only the first entry is checked, which is CAMERA because of the order in the request array
    // in photoOnClick.
    val granted = if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) true else false
    if (granted) openOptionsDialog() else Alert.dialog(this, "Maaf dengan tidak mengijinkan akses kamera dan penyimpanan, tahapan perubahan foto tidak dapat dilanjutkan.")
  }

  /**
   * Recompresses the bitmap as JPEG at quality 60 into temporaryImageFile and returns that file,
   * or returns null after showing a dialog on a write error.
   */
  fun createFile(image: Bitmap): File? {
    val bitmapStream = ByteArrayOutputStream()
    image.compress(Bitmap.CompressFormat.JPEG, 60, bitmapStream)

    try {
      // If the file already exists, createNewFile leaves it in place, and FileOutputStream then
      // truncates it before writing.
      temporaryImageFile.createNewFile()
      val photoWriter = FileOutputStream(temporaryImageFile)
      photoWriter.write(bitmapStream.toByteArray())
      photoWriter.close()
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
