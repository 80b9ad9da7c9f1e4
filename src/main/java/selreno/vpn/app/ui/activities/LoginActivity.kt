/*
 * Sign-in screen with three ways out: the sign-up link and the close button each start another
 * activity and finish this one. The submit button validates both fields and, only when both pass,
 * calls UserViewModel.login and observes userState. LOADING shows the progress bar. ERROR hides it
 * and shows the 401 text or the generic text. SUCCESS saves the user in SessionStore and opens the
 * main screen.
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
import com.wajahatkarim3.easyvalidation.core.rules.EmailRule
import com.wajahatkarim3.easyvalidation.core.rules.MinLengthRule
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import selreno.vpn.app.R

import app.network.response.Status
import app.data.network.viewModel.UserViewModel
import app.data.network.request.AuthRequest
import app.storage.SessionStore

/**
 * Sign-in screen, in the form of RegistrationActivity: the same field checks, then auth/login.
 */
class LoginActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Finishing here means going back from sign-up does not return to this screen.
        findViewById<TextView>(R.id.toSignup).setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
            finish()
        }

        findViewById<LinearLayout>(R.id.close).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        findViewById<Button>(R.id.btn).setOnClickListener {
            // check runs the rules and fires exactly one callback, so a field that now passes has
            // its earlier error cleared.
            val emailValid = findViewById<TextInputEditText>(R.id.email).validator()
                .nonEmpty()
                .addRule(EmailRule())
                .addErrorCallback { result -> findViewById<TextInputLayout>(R.id.emailLayout).error = result }
                .addSuccessCallback { findViewById<TextInputLayout>(R.id.emailLayout).error = null }
                .check()
            // A password shorter than six characters fails; for example, 12345 sets the password
            // error.
            val passwordValid = findViewById<TextInputEditText>(R.id.password).validator()
                .nonEmpty()
                .addRule(MinLengthRule(6))
                .addErrorCallback { result -> findViewById<TextInputLayout>(R.id.passwordLayout).error = result }
                .addSuccessCallback { findViewById<TextInputLayout>(R.id.passwordLayout).error = null }
                .check()

            // Both checks already ran above, so every field's message is shown even when the email
            // alone fails.
            if (emailValid && passwordValid) {
                // The view model is scoped to this activity, so every click gets the same instance
                // and the same userState.
                val userViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
                val email = findViewById<TextInputEditText>(R.id.email).text.toString()
                val password = findViewById<TextInputEditText>(R.id.password).text.toString()
                userViewModel.login(AuthRequest(email, password))
                // Drops the previous click's observer. Without this, each retry would add another
                // one, and a later SUCCESS would save and start the main screen once per observer.
                userViewModel.userState.removeObservers(this)
                userViewModel.userState.observe(this, Observer { when (it.status) {
                    Status.LOADING -> {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.error).visibility = View.VISIBLE
                        // Only code 401 gets its own text; any other code, or no error body at
                        // all, falls back to the server error text.
                        when (it.error?.code) {
                            401 -> findViewById<TextView>(R.id.error).text = getString(R.string.auth_error_401)
                            else -> findViewById<TextView>(R.id.error).text = getString(R.string.server_error)
                        }
                    }
                    Status.SUCCESS -> {
                        findViewById<TextView>(R.id.error).visibility = View.GONE
                        // A SUCCESS is expected to carry data; the !! throws if it does not.
                        SessionStore.getInstance(this@LoginActivity).saveUser(it.data!!)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }})
            }
        }
    }
}
