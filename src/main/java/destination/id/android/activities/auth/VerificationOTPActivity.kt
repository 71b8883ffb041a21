/*
 * Signs a user in by phone for the mobile number passed in the launching intent. Firebase sends a
 * one-time code, and sign-in uses either the credential Firebase verifies by itself or the code
 * the user types. It then fetches a fresh Firebase ID token and posts it with the number to the
 * backend. verifyPhoneNumber reports through the shared callbacks object, which stores
 * verificationId and resendToken for submitButtonOnClick and resendOnClick to use later. Control
 * then runs signInWithPhoneAuthCredential, getToken, sendFirebaseToken, and the server reply
 * either starts the session and finishes with RESULT_OK or opens RegisterActivity. A 60-second
 * countdown gates resending, and showForceDialog closes the screen once its message is
 * acknowledged.
 */
package destination.id.android.activities.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import destination.id.android.R
import destination.id.android.core.API
import destination.id.android.core.Alert
import destination.id.android.core.LoadingDialog
import destination.id.android.core.Preferences
import destination.id.android.core.Session

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_verification_otp.*

class VerificationOTPActivity : AppCompatActivity() {

    lateinit var loadingDialog: LoadingDialog
    lateinit var firebaseAuth: FirebaseAuth
    lateinit var preferences: Preferences
    lateinit var mobileNumber: String
    // Null until onCodeSent fires; while it is null, submitButtonOnClick returns without doing
    // anything.
    var verificationId: String? = null
    //Callbacks reporting the progress of the phone number verification.
    lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    // Handed to the second verifyPhoneNumber call in resendOnClick; it stays null if no code has
    // been sent yet.
    var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    // Set by getToken from a refreshed ID token and read by sendFirebaseToken as the
    // firebase_token field.
    var userToken: String? = null
    // Seconds left before a resend is allowed; resendOnClick goes ahead only when it is 0, which
    // onFinish sets once the 60 seconds pass.
    var countDown: Int = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_otp)
        loadingDialog = LoadingDialog(this@VerificationOTPActivity)
        firebaseAuth = FirebaseAuth.getInstance()
        preferences = Preferences(this@VerificationOTPActivity)
        // The launching intent must carry a mobileNumber extra; the same value is verified with
        // Firebase and later sent to the server.
        mobileNumber = intent.getStringExtra("mobileNumber")

        //Show the number the code is sent to.
        findViewById<TextView>(R.id.mobileNumberTextView).text = "ke ${mobileNumber}"


        // Kept in a field so the resend request in resendOnClick reports through these same
        // handlers.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Verification finished without the user typing the code.
                loadingDialog.dismiss()
                signInWithPhoneAuthCredential(credential)
            }

            // Every branch ends in showForceDialog, so a failed send closes the screen once the
            // user taps OK.
            override fun onVerificationFailed(e: FirebaseException) {
                loadingDialog.dismiss()
                when (e) {
                    is FirebaseAuthInvalidCredentialsException -> {
                        showForceDialog(e.message!!)
                    }
                    is FirebaseTooManyRequestsException -> {
                        showForceDialog("Sedang tidak dapat mengirim verifikasi kode, Silahkan hubungi Call Centre Kami")
                    }
                    else -> {
                        e.printStackTrace()
                        showForceDialog("Terdapat masalah, Silahkan coba lagi")
                    }
                }
            }

            // Only after this callback can the user submit a typed code, because the credential
            // needs the verification ID.
            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                // Save verification ID and resending token so we can use them later
                loadingDialog.dismiss()
                this@VerificationOTPActivity.verificationId = verificationId
                this@VerificationOTPActivity.resendToken = token
            }
        }

        // Whichever callback fires first dismisses this dialog.
        loadingDialog.show()
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                mobileNumber, // Phone number to verify
                60, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                this@VerificationOTPActivity, // Activity (for callback binding)
                callbacks) // OnVerificationStateChangedCallbacks

        // The resend control starts dimmed with no background; onFinish restores both when the
        // countdown ends.
        resendTextView.setBackgroundResource(0)
        resendTextView.alpha = 0.3f
        startCountDown()
    }

    // Each call starts a new 60-second timer that ticks once a second and rewrites the resend
    // label with the whole seconds left.
    fun startCountDown() {
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 42,900 ms left gives 42 and 999 ms gives
                // 0.
                countDown = (millisUntilFinished / 1000).toInt()
                resendTextView.text = "Kirim Ulang : ${countDown}"
            }

            override fun onFinish() {
                countDown = 0
                resendTextView.text = "Kirim Ulang"
                resendTextView.alpha = 1f
                resendTextView.setBackgroundResource(R.drawable.enable_button)
            }
        }.start()
    }

    // Rejects an empty code with a dialog; otherwise it pairs the typed code with the stored
    // verification ID and signs in.
    fun submitButtonOnClick(view: View) {
        var otpString = otpEditText.text.toString()
        if (otpString.length == 0) {
            Alert.dialog(this@VerificationOTPActivity, "Silahkan masukan OTP yang telah anda terima.")
            return
        }
        // Without a sent code (none yet, or the number was verified by itself) there is nothing
        // to pair the typed code with.
        val credential = PhoneAuthProvider.getCredential(verificationId ?: return, otpString)
        signInWithPhoneAuthCredential(credential)
    }

    // While the countdown runs, for example with countDown at 25, it only tells the user how many
    // seconds to wait.
    fun resendOnClick(view: View) {
        if (countDown != 0) {
            Alert.dialog(this@VerificationOTPActivity, "Harap tunggu ${countDown} detik lagi untuk kirim ulang OTP")
            return
        }
        loadingDialog.show()
        // The extra resendToken argument asks Firebase to send a new code for the same number
        // rather than start a fresh request without it.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                mobileNumber, // Phone number to verify
                60, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                this@VerificationOTPActivity, // Activity (for callback binding)
                callbacks, // OnVerificationStateChangedCallbacks
                resendToken)

        // Dims the control again and restarts the 60-second gate, as onCreate does after the first
        // send.
        resendTextView.setBackgroundResource(0)
        resendTextView.alpha = 0.3f
        startCountDown()
    }

    // Shared by the automatic path in onVerificationCompleted and the manual path in
    // submitButtonOnClick. On success the loading dialog stays up through getToken and
    // sendFirebaseToken. A wrong code shows a plain dialog so the user can try again, while any
    // other failure closes the screen.
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        loadingDialog.show()
        firebaseAuth.signInWithCredential(
                credential)
                .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            getToken()
                        } else {
                            loadingDialog.dismiss()
                            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                Alert.dialog(this@VerificationOTPActivity, "Kode tidak valid")
                            } else {
                                showForceDialog("Terdapat masalah, Silahkan coba lagi")
                            }
                        }
                    }
                })
    }

    // Runs only after a successful sign-in, which is what lets currentUser be treated as non-null.
    // Passing true forces a refresh of the ID token instead of reusing a cached one.
    fun getToken() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser!!
        firebaseUser.getIdToken(true).addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
            override fun onComplete(task: Task<GetTokenResult>) {
                if (task.isSuccessful) {
                    userToken = task.result!!.token
                    sendFirebaseToken()
                } else {
                    loadingDialog.dismiss()
                    showForceDialog("Terdapat masalah, Silahkan coba lagi")
                }
            }
        })
    }

    // Builds the request from API.getJSONParams plus the number and the Firebase ID token. The
    // push_notification_key field is added only when a stored fcmToken is non-empty.
    fun sendFirebaseToken() {
        val jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("mobile_number", mobileNumber)
        jsonParams.addProperty("firebase_token", userToken)
        val fcmToken = Preferences(this).getString("fcmToken")
        if (fcmToken.length > 0) {
            jsonParams.addProperty("push_notification_key", fcmToken)
        }

        // The screen's loadingDialog, shown by signInWithPhoneAuthCredential, stays up until
        // the answer comes
        val future = API.preparePostRequest(
                this@VerificationOTPActivity,
                "auth/validate-mobile-number",
                jsonParams)

        // Each outcome dismisses the loading dialog first, so a failure leaves the screen usable
        // for another try.
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                loadingDialog.dismiss()
                // A missing response and a response without a parsed body get the same connection
                // message.
                if (result == null) {
                    Alert.dialog(this@VerificationOTPActivity, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
                    return
                } else if(result.result == null) {
                    Alert.dialog(this@VerificationOTPActivity, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
                    return
                }
                // Routing depends on the HTTP status from the headers, not on fields in the body.
                val status = result.headers.code()
                val responseJSONObject = result.result
                when {
                    // Status 200 stores the session from the body and returns RESULT_OK to the
                    // caller.
                    status == 200 -> {
                        Session.bootstrap(this@VerificationOTPActivity, responseJSONObject)
                        this@VerificationOTPActivity.setResult(Activity.RESULT_OK)
                        this@VerificationOTPActivity.finish()
                    }
                    // A 400 whose error_code is registration_required opens RegisterActivity with
                    // the number, and onActivityResult handles its result. Any other 400 shows the
                    // server's error_message when there is one, or a generic message.
                    status == 400 -> {
                        if (responseJSONObject.has("error_code")) {
                            val errorCode = responseJSONObject.get("error_code")
                            if (errorCode.asString == "registration_required") {
                                val intentActivity = Intent(
                                        this@VerificationOTPActivity,
                                        RegisterActivity::class.java)
                                intentActivity.putExtra("mobileNumber", mobileNumber)
                                startActivityForResult(intentActivity, 1)
                                return
                            }
                        }
                        if (responseJSONObject.has("error_message")) {
                            Alert.dialog(this@VerificationOTPActivity, responseJSONObject.get("error_message").asString)
                        } else {
                            Alert.dialog(this@VerificationOTPActivity, "Sorry, we had trouble to processing your request, please try again later.")
                        }
                    }
                    // Status 0 gets its own connectivity message; every other status falls through
                    // to the generic one.
                    status == 0 -> Alert.dialog(this@VerificationOTPActivity, "Unable to connect to the internet. Please check your internet connectivity.")
                    else -> Alert.dialog(this@VerificationOTPActivity, "Sorry, we had trouble to processing your request, please try again later.")
                }
            }
        })
    }

    // The positive button finishes the activity, so the user sees the message and then leaves the
    // screen.
    fun showForceDialog(message: String) {
        val builder = AlertDialog.Builder(this@VerificationOTPActivity)
        builder.setMessage(message)
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                finish()
            }
        })
        builder.show()
    }

    // RegisterActivity is the only activity launched for a result here. When it returns RESULT_OK,
    // that result is passed up and this screen closes; any other result keeps the screen open.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
