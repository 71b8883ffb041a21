package destination.id.android.activities.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import destination.id.android.core.Session

/**
 * Subclasses that call super.onCreate redirect unauthenticated users to MobileNumberInputActivity.
 */
open class LoginRequiredActivity : AppCompatActivity() {

    val LOGIN_REQUIRED : Int = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The subclass's onCreate still runs after this launch, so its screen is built underneath.
        // A recreated screen keeps the sign-in it already started.
        if (savedInstanceState == null && !Session.isAuthenticated(this)) {
            startActivityForResult(Intent(this, MobileNumberInputActivity::class.java), LOGIN_REQUIRED)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK from that flow closes this screen.
        if (requestCode == LOGIN_REQUIRED && resultCode != Activity.RESULT_OK) {
            finish()
        }
    }

}
