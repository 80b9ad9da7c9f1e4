/*
 * Runs the sign-up screen. A tap on the button checks the email and password fields, and only when
 * both pass does it send an AuthRequest through UserViewModel. It then watches the view model's
 * userState, whose LOADING, ERROR and SUCCESS statuses switch the progress bar and the error
 * label. On success the new user's id goes to the analytics services, the user is saved in
 * SessionStore, and MainActivity replaces this screen. The sign-in link and the close control also
 * replace this activity, and the back key does nothing.
 */
package selreno.vpn.app.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import selreno.vpn.app.R

import com.wajahatkarim3.easyvalidation.core.rules.EmailRule
import com.wajahatkarim3.easyvalidation.core.rules.MinLengthRule
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import app.network.response.Status
import app.data.network.viewModel.UserViewModel
import app.data.network.request.AuthRequest
import app.analytics.AnalyticsManager
import app.storage.SessionStore

class RegistrationActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // Finishing after starting LoginActivity removes registration from the back stack, so
        // going back from the login screen does not return here.
        findViewById<TextView>(R.id.toSignin).setOnClickListener {
            val signin = Intent(this, LoginActivity::class.java)
            startActivity(signin)
            finish()
        }

        // The close control leaves without an account and goes straight to MainActivity.
        findViewById<LinearLayout>(R.id.close).setOnClickListener {
            val toMain = Intent(this, MainActivity::class.java)
            startActivity(toMain)
            finish()
        }

        findViewById<Button>(R.id.btn).setOnClickListener {
            // check() runs the rules and reports through the callbacks, which either put the
            // rule's message on the field's layout or clear a previous error. Both validators run
            // before the if, so a tap with two bad fields marks both at once.
            val emailValid = findViewById<TextInputEditText>(R.id.email).validator()
                .nonEmpty()
                .addRule(EmailRule())
                .addErrorCallback { result -> findViewById<TextInputLayout>(R.id.emailLayout).error = result }
                .addSuccessCallback { findViewById<TextInputLayout>(R.id.emailLayout).error = null }
                .check()
            // MinLengthRule(6) accepts six or more characters, so "abc12" fails and its message
            // appears under passwordLayout.
            val passwordValid = findViewById<TextInputEditText>(R.id.password).validator()
                .nonEmpty()
                .addRule(MinLengthRule(6))
                .addErrorCallback { result -> findViewById<TextInputLayout>(R.id.passwordLayout).error = result }
                .addSuccessCallback { findViewById<TextInputLayout>(R.id.passwordLayout).error = null }
                .check()

            if (emailValid && passwordValid) {
                // Make register
                val userViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
                val email = findViewById<TextInputEditText>(R.id.email).text.toString()
                val password = findViewById<TextInputEditText>(R.id.password).text.toString()
                val authRequestBody = AuthRequest(email, password)

                // The request starts before the observer is attached. LiveData gives a newly
                // attached observer the latest value while the activity is started, so a status
                // posted in between is not lost.
                userViewModel.register(authRequestBody)
                // The observer is bound to this activity's lifecycle. The status drives the
                // progress bar and the error label. It replaces the observer of an earlier tap.
                userViewModel.userState.removeObservers(this)
                userViewModel.userState.observe(this, Observer { when (it.status) {
                    Status.LOADING -> {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.error).visibility = View.VISIBLE
                        // A 401 gets its own message. A missing error or any other code falls
                        // through to the generic server error.
                        when (it.error?.code) {
                            401 -> findViewById<TextView>(R.id.error).text = getString(R.string.auth_error_401)
                            else -> findViewById<TextView>(R.id.error).text = getString(R.string.server_error)
                        }
                    }
                    Status.SUCCESS -> {
                        // Hides any error label left over from an earlier failed attempt.
                        findViewById<TextView>(R.id.error).visibility = View.GONE

                        val analyticsManager = AnalyticsManager.companion.getInstance(this@RegistrationActivity)
                        val user = it.data!!
                        // The Firebase user id is set before the sign_up event so that the event
                        // is tied to this account. The same completed registration is also sent to
                        // the tracker and AppsFlyer under their own event names.
                        analyticsManager.firebaseAnalytics.setUserId(user.id.toString())
                        analyticsManager.firebaseAnalytics.logEvent("sign_up", null)
                        analyticsManager.tracker.logEvent("fb_mobile_complete_registration", null)
                        analyticsManager.appsFlyer.logEvent(analyticsManager.context, "af_complete_registration", null)
                        // The user is stored in SessionStore before MainActivity starts, so the
                        // session outlives this activity.
                        SessionStore.getInstance(this@RegistrationActivity).saveUser(it.data!!)
                        val toMain = Intent(this, MainActivity::class.java)
                        startActivity(toMain)
                        finish()
                    }
                }})
            }
        }

    }

    /**
     * The override is empty and never calls super, so back is ignored. The user leaves only
     * through the sign-in link, the close control or a successful registration.
     */
    override fun onBackPressed() {

    }

}
