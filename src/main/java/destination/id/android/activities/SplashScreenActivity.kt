/*
 * Shows the splash layout while Utils.syncData runs, and opens MainActivity once its onFinish
 * callback fires.
 */
package destination.id.android.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import destination.id.android.R
import destination.id.android.core.Utils

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        Utils.syncData(this, object : Utils.responseHandler {
            override fun onFinish() {
                openMainActivity()
            }
        })
    }

    fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task drops the splash screen from the back stack, so Back from MainActivity
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}
