/*
 * Shows a user's profile screen: a header with name, username, follower count and photo, four
 * paged tabs of that user's content, and, for another user's profile, follow, unfollow and chat
 * buttons. For the viewer's own profile the header comes from Preferences and the photo can be
 * replaced; for another user it comes from the locally stored User record for the ID passed in.
 * syncData fetches the user's details, writes moments, asks, blogs and the user into Realm, then
 * rebuilds the UI, while follow actions post to the server and update the stored Follower records
 * and counts. A photo change runs through a permission check, a chooser dialog, the camera or
 * gallery result in onActivityResult and then a multipart upload. The fields userID, isMine,
 * temporaryImageFile and image carry state between these steps, so each result handler relies on
 * values set by an earlier call.
 */
package destination.id.android.activities.profiles

import android.Manifest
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
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import destination.id.android.R
import destination.id.android.activities.asks.AskIndexByUserFragment
import destination.id.android.activities.auth.EditProfileActivity
import destination.id.android.activities.auth.MobileNumberInputActivity
import destination.id.android.activities.blogs.BlogIndexByUserFragment
import destination.id.android.activities.discussions.ChatDialog
import destination.id.android.activities.moments.MomentIndexByUserFragment
import destination.id.android.activities.moments.MomentTravelIndexByUserFragment
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session
import destination.id.android.core.Utils
import destination.id.android.models.Ask
import destination.id.android.models.Blog
import destination.id.android.models.Follower
import destination.id.android.models.Moment
import destination.id.android.models.User

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_profile_details.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.ArrayList

import kotlin.text.Charsets


class ProfileDetailsActivity : AppCompatActivity() {
    /**
     * Request codes: PERMISSION_CAMERA answers the permission request, and the others are passed
     * to startActivityForResult. onActivityResult tells the results apart by these values, so they
     * must stay distinct.
     */
    val PERMISSION_CAMERA = 1
    val CAMERA = 2
    val GALLERY = 3
    val EDIT_PROFILE = 4
    val LOGIN = 123

    /**
     * ID of the profile shown. It comes from the "id" extra, or from Preferences after a login on
     * the own profile. It is used in request URLs, Realm lookups and the chat extra.
     */
    var userID: Int = 0
    var isMine: Boolean = false
    /**
     * One scratch file in the app's external files directory, shared by the camera capture and the
     * compressed upload, so it holds at most one photo at a time.
     */
    lateinit var temporaryImageFile: File
    /**
     * Decoded photo waiting for upload. The camera or gallery branch of onActivityResult sets it,
     * and submitPhoto reads it as non-null.
     */
    var image: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_details)

        // Assigned before the early return below, so the lateinit field is set on every path
        // through onCreate.
        this.temporaryImageFile = File(this.getExternalFilesDir(null), "temp_camera_capture.jpeg")
        this.isMine = this.intent.getBooleanExtra("isMine", false)


        // An unauthenticated own profile starts login and returns at once, leaving userID, setupUI
        // and syncData to the LOGIN branch of onActivityResult.
        if (this.isMine) {
            if (!Session.isAuthenticated(this)) {
                val intent = Intent(this, MobileNumberInputActivity::class.java)
                startActivityForResult(intent, this.LOGIN)
                return
            }

            this.buttonLayout.visibility = View.GONE
            this.editIcon.visibility = View.VISIBLE
        } else {
            this.buttonLayout.visibility = View.VISIBLE
            this.editIcon.visibility = View.GONE
        }

        // A missing "id" extra yields 0, and that value is used as it stands in the details URL
        // and the User lookup.
        this.userID = this.intent.getIntExtra("id", 0)
        this.setupUI()
        this.syncData()
    }

    /**
     * Both handlers go through submitFollower. The flag picks the request field and which part of
     * the response is stored.
     */
    fun followOnClick(view: View) {
        this.submitFollower("followers/add", true)
    }

    fun unfollowOnClick(view: View) {
        this.submitFollower("followers/remove", false)
    }
    /**
     * Chat needs a session, but unlike following it only shows a toast and does not start login.
     */
    fun chatOnClick(view: View) {
        if (!Session.isAuthenticated(this)) {
            Toast.makeText(this, "Silahkan login terlebih dahulu", Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(this, ChatDialog::class.java)
        intent.putExtra("id", this.userID)
        startActivity(intent)
    }

    /**
     * Without a session this starts login under LOGIN, and that result later calls syncData.
     * Otherwise it adds one field to the base params from API.getJSONParams: a follow for user 42
     * sends "follower": 42, while an unfollow sends "id": 42.
     */
    fun submitFollower(url: String, follow: Boolean) {
        val context = this
        if (!Session.isAuthenticated(context)) {
            Toast.makeText(context, "Silahkan login terlebih dahulu", Toast.LENGTH_LONG).show()

            val intent = Intent(this, MobileNumberInputActivity::class.java)
            startActivityForResult(intent, LOGIN)

            return
        }

        val params = API.getJSONParams(context)
        if (follow) params.addProperty("follower", this.userID)
        else params.addProperty("id", this.userID)

        // The dialog is dismissed first thing in the callback, before the response is handled.
        val dialog = LoadingDialog(this)
        dialog.show()

        val builder = API.preparePostRequest(context, url, params)
        builder!!.setCallback { e, response ->
            dialog.dismiss()

            API.handleIonResponse(context, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realmInstance = Realm.getDefaultInstance()

                    // Following stores the single "follower" object, while unfollowing reloads the
                    // "followers" array. User.get reads the cached user only for the name in the
                    // toast.
                    realmInstance.executeTransaction(object: Realm.Transaction {
                        override fun execute(realm: Realm?) {
                            val user = User.get(userID)

                            if (follow) {
                                Follower.fromJSON(response.getAsJsonObject("follower"), realmInstance)
                                Toast.makeText(context, "Berhasil mengikuti " + user.name, Toast.LENGTH_LONG).show()
                            } else {
                                Follower.fromJSONArray(realmInstance, response.getAsJsonArray("followers"))
                                Toast.makeText(context, "Anda sudah tidak mengikuti " + user.name, Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                    // Called after the transaction commits, so its Realm query sees the new or
                    // changed Follower records.
                    setupButton()
                    val totalFollowersJsonElement = response.get("totalFollowers")
                    val totalFollowers = totalFollowersJsonElement.asInt

                    // The own count goes into Preferences because setupUI reads the own header
                    // from there. Another user's count is written to the User record inside a
                    // second transaction, since Realm objects are changed only inside one.
                    if (isMine) {
                        val preferences = Preferences(context)
                        preferences.set("totalFollowers", totalFollowers)
                        totalFollowersTextView.text = preferences.getInt("totalFollowers").toString() + " Pengikut"
                    } else {
                        val user = User.get(userID)
                        realmInstance.executeTransaction(object: Realm.Transaction {
                            override fun execute(realm: Realm?) {
                                user.totalFollowers = totalFollowers
                                realmInstance.copyToRealmOrUpdate(user)
                            }
                        })
                        totalFollowersTextView.text = user.totalFollowers.toString() + " Pengikut"
                    }
                }
            })
        }
    }

    fun editProfileLayout(view: View) {
        val intent = Intent(this, EditProfileActivity::class.java)
        startActivityForResult(intent, EDIT_PROFILE)
    }

    /**
     * Requests users/<userID>/details, for example users/42/details. It writes all four kinds of
     * record in one transaction, so the stored data changes together.
     */
    fun syncData() {
        val context = this
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()

        val params = API.getJSONParams(context)
        val builder = API.prepareGetRequest(context, "users/" + this.userID + "/details", params)
        builder!!.setCallback { e, response ->
            Utils.dismissDialog(loadingDialog)

            API.handleIonResponse(context, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realmInstance = Realm.getDefaultInstance()

                    realmInstance.executeTransaction { realm ->
                        Moment.fromJSONArray(realmInstance, response.getAsJsonArray("moments"), false)
                        Ask.fromJSONArray(realmInstance, response.getAsJsonArray("asks"))
                        Blog.fromJSONArray(realmInstance, response.getAsJsonArray("blogs"), false)

                        User.fromJSON(response.getAsJsonObject("user"), realmInstance)
                    }
                    // The own profile's header reads its follower count from Preferences
                    if (isMine) Preferences(context).set("totalFollowers", response.getAsJsonObject("user")["totalFollowers"].asInt)

                    // Runs after the transaction commits, so User.get sees the fresh record.
                    // onCreate has already called setupUI once, so cached data shows until this
                    // refresh.
                    setupUI()
                }
            })
        }
    }


    /**
     * Follow state comes only from local Realm: an active Follower whose user.id matches userID.
     * If none exists, follow shows; if one exists, unfollow shows.
     */
    fun setupButton() {
        val follower = Realm.getDefaultInstance().where(Follower::class.java).equalTo("user.id", this.userID).equalTo("isActive", true).findFirst()

        if(follower == null){
            this.followButton.visibility = View.VISIBLE
            this.unfollowButton.visibility = View.GONE
        }else{
            this.followButton.visibility = View.GONE
            this.unfollowButton.visibility = View.VISIBLE
        }
    }

    /**
     * Picks the header source by isMine. Each call builds a new adapter with new fragment
     * instances and replaces the old one, which is why it can run again after a sync or a profile
     * edit.
     */
    fun setupUI() {
        if (this.isMine) {
            val preferences = Preferences(this)
            nameTextView.text = preferences.getString("name")
            usernameTextView.text = preferences.getString("username")
            totalFollowersTextView.text = preferences.getInt("totalFollowers").toString() + " Pengikut"
            photo.setImageURI(Uri.parse(preferences.getString("photoURL")))
            photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_profile)

            this.editProfileLayout.visibility = View.VISIBLE
        } else {
            // For another user this needs a stored User record, and on the first call from
            // onCreate that is whatever Realm already holds.
            val user = User.get(this.userID)
            nameTextView.text = user.name
            usernameTextView.text = user.username
            totalFollowersTextView.text = user.totalFollowers.toString() + " Pengikut"
            photo.setImageURI(user.photoURL)
            photo.hierarchy.setPlaceholderImage(R.mipmap.placeholder_profile)

            this.editProfileLayout.visibility = View.GONE
        }
        setupButton()

        // The order of addFragment calls sets the tab positions and titles: Moment at 0 through
        // the fourth tab at 3.
        val adapter = ViewPagerAdapter(supportFragmentManager)

        adapter.addFragment(MomentIndexByUserFragment(), "Moment")
        adapter.addFragment(BlogIndexByUserFragment(), "Blog")
        adapter.addFragment(AskIndexByUserFragment(), "Pertanyaan")
        adapter.addFragment(MomentTravelIndexByUserFragment(), "Pergi Bareng")
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.orange))
    }

    /**
     * Item 0 opens the camera and item 1 opens the gallery picker. The third option matches
     * neither branch, so choosing it only closes the dialog.
     */
    fun openOptionsDialog() {
        val options = arrayOf<CharSequence>("Ambil Gambar", "Pilih dari Galeri", "Batal")

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Ubah Photo Profil")
        builder.setItems(options) { dialog, item ->
            if (item == 0) {
                openCamera()
            } else if (item == 1) {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                // The picked image comes back under GALLERY, with its content URI in data.data for
                // processImageFromGallery.
                startActivityForResult(Intent.createChooser(intent, "Choose File"), GALLERY)
            }
        }
        builder.show()
    }

    /**
     * Deletes the scratch file and then creates it empty, so the camera writes to a known path
     * that the CAMERA result decodes. If creating the file fails, the screen closes.
     */
    fun openCamera() {
        // Relax the VM policy so a file:// URI can be handed to the camera app
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        this.temporaryImageFile.delete()

        try {
            FileOutputStream(this.temporaryImageFile).close()
        } catch (e: IOException) {
            Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [1]", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.temporaryImageFile))

        startActivityForResult(intent, CAMERA)
    }

    /**
     * Only the own profile reacts. The dialog needs both the camera and storage-read permissions;
     * otherwise both are requested under PERMISSION_CAMERA and answered in
     * onRequestPermissionsResult.
     */
    fun photoOnClick(view: View) {
        if (!this.isMine) return

        val context = this
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openOptionsDialog()
        } else {
            val strings = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, strings, PERMISSION_CAMERA)
        }
    }

    /**
     * The checks run in a fixed order: LOGIN first, then any other OK result that is neither
     * CAMERA nor GALLERY reruns setupUI, then a cancelled result is ignored, then any other non-OK
     * result shows an error. Only then do camera and gallery produce an image and upload it; a
     * cancelled gallery pick, for example, returns at the cancel check without touching image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == LOGIN) {
            // After login the own profile's user ID comes from Preferences, because onCreate
            // returned before reading the "id" extra or building the UI; another user's profile
            // keeps its ID. A cancelled login closes the screen, and any other result code leaves
            // it open.
            if (resultCode == Activity.RESULT_OK) {
                val preferences = Preferences(this)
                if (this.isMine) this.userID = preferences.getInt("id")
                this.syncData()
            } else{
                if(resultCode == Activity.RESULT_CANCELED)finish()
            }
            return
        }

        // EDIT_PROFILE arrives here on success, so the header is rebuilt from the edited
        // Preferences values.
        if (requestCode != CAMERA && requestCode != GALLERY && resultCode == Activity.RESULT_OK) {
            this.setupUI()
            return
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        if (resultCode != Activity.RESULT_OK) {
            Alert.dialog(this, "Maaf terjeadi kesalahan, silahkan coba kembali [2]")
            return
        }

        // The whole file is decoded first. If memory runs out, inSampleSize 2 halves each side, so
        // a 4000x3000 photo decodes at 2000x1500.
        if (requestCode == CAMERA) {
            val path = this.temporaryImageFile.absolutePath

            try {
                this.image = BitmapFactory.decodeFile(path)
            } catch (outOfMemoryException: OutOfMemoryError) {
                try {
                    val options = BitmapFactory.Options()
                    options.inSampleSize = 2

                    this.image = BitmapFactory.decodeFile(path, options)
                } catch (e: Exception) {
                    e.printStackTrace()

                    Toast.makeText(this, "Maaf terjadi kesalahan, silahkan coba kembali [2.1]", Toast.LENGTH_LONG).show()
                    finish()

                    return
                }
            }

            // The EXIF orientation is read from the same file. Only the 90 and 180 values rotate
            // the bitmap; any other value leaves it as decoded.
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                this.image = rotateImage(this.image!!, 90f)
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                this.image = rotateImage(this.image!!, 180f)
            }
        } else if (requestCode == GALLERY) {
            // An unreadable pick leaves no image, so no earlier photo is sent in its place.
            this.image = null
            this.processImageFromGallery(data)
            // A gallery pick that produced no bitmap stops here, before any upload.
            if (this.image == null) return
        }

        this.submitPhoto()
    }

    /**
     * Compresses image to JPEG at quality 60, overwrites the scratch file with those bytes, and
     * posts token, session_key and the file as multipart data to auth/edit-photo. A successful
     * reply is parsed as JSON, saved through Session.saveUserData, and the photo is reloaded from
     * the stored photoURL.
     */
    private fun submitPhoto() {
        val context = this

        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()

        val bos = ByteArrayOutputStream()
        this.image!!.compress(Bitmap.CompressFormat.JPEG, 60, bos)

        try {
            // createNewFile does nothing when the file exists, and FileOutputStream then truncates
            // it, so no bytes from the earlier capture remain.
            this.temporaryImageFile.createNewFile()

            val out = FileOutputStream(this.temporaryImageFile)

            out.write(bos.toByteArray())
            out.close()
        } catch (e: FileNotFoundException) {
            Alert.dialog(context, "Maaf terjadi kesalahan, silahkan coba kembali [4]" + e.stackTrace)
            return
        } catch (e: IOException) {
            Alert.dialog(context, "Maaf terjadi kesalahan, silahkan coba kembali [5]" + e.stackTrace)
            return
        }

        val params = RequestParams()
        params.put("token", API.TOKEN)

        val preferences = Preferences(context)
        params.put("session_key", preferences.getString("sessionKey"))
        params.put("photo", this.temporaryImageFile)

        val client = AsyncHttpClient()
        // Up to 2 retries, with a timeout of 180000 ms, which is three minutes.
        client.setMaxRetriesAndTimeout(2, 180000)
        client.post(API.BASE_URL + "auth/edit-photo", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                var responseObject: JsonObject? = null

                try {
                    val jsonString = String(responseBody, Charsets.UTF_8)
                    responseObject = JsonParser().parse(jsonString).asJsonObject
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: JsonParseException) {
                    // A body that is not valid JSON goes to onFailure, so the user sees the same
                    // alert as for a network error.
                    onFailure(statusCode, headers, responseBody, e)
                    return
                }

                Session.saveUserData(this@ProfileDetailsActivity, responseObject!!)

                photo.setImageURI(Uri.parse(Preferences(this@ProfileDetailsActivity).getString("photoURL")))
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                Alert.dialog(this@ProfileDetailsActivity, "Koneksi sedang tidak stabil, silahkan coba kembali")
            }

            // Runs after both success and failure, so the loading dialog closes on either path
            // once the request is sent.
            override fun onFinish() {
                loadingDialog.dismiss()
            }
        })
    }

    /**
     * Null data leaves image as the caller set it, which is null. An IOException shows an alert
     * and also leaves it null, so the caller returns without uploading.
     */
    private fun processImageFromGallery(data: Intent?) {
        if (data != null) {
            try {
                this.image = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
            } catch (e: IOException) {
                Alert.dialog(this, "Maaf terjadi kesalahan, silahkan coba kembali [3]" + e.stackTrace)
            }

        }
    }

    /**
     * Copies the whole source through a rotation matrix with filtering on. A 90 degree turn swaps
     * the sides, so 4000x3000 becomes 3000x4000.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)

        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)

        return bitmap
    }

    /**
     * Only grantResults[0] decides whether the options dialog opens; it answers CAMERA, the first
     * permission requested in photoOnClick.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openOptionsDialog()
        } else {
            Alert.dialog(this, "Maaf dengan tidak mengijinkan akses kamera dan penyimpanan, tahapan perubahan foto tidak dapat dilanjutkan.")
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so an index
     * gives the matching page and title.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
