/*
 * Lets the user request a password reset. Tapping submit checks the email field, and only if the
 * check passes does it send the address through UserService.forgotPassword while a loader is
 * shown. On success, the response body is shown as a toast and the login screen is brought
 * forward. On failure, the exception is printed and a generic error toast is shown. The loader is
 * dismissed after either outcome.
 */
package za.org.zalvatro.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.result.Result

import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.service.UserService

class ForgotPasswordActivity : AppCompatActivity() ,View.OnClickListener {
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnSubmit ->
            {
                if(formValid())
                {
                    forgotpassword()
                }
            }

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password)
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
    }

    /**
     * Returns false with a toast when the email field is empty; otherwise it passes the field, an
     * error message and validateEmail to validate and returns that result.
     */
    private fun formValid():Boolean{
        val txtemail = findViewById<EditText>(R.id.tv_forgot_pwd_email)
        var size:Int =txtemail.text.toString().length
        if (size == 0)
        {
            Toast.makeText(this, "Please enter your GROW App email address", Toast.LENGTH_SHORT).show()
            return false
        }
        else{
            val txtemail = findViewById<EditText>(R.id.tv_forgot_pwd_email)
            size =txtemail.text.toString().length
            if (size == 0)
            {
                return true
            }
            else{
                return validate(
                    findViewById(R.id.tv_forgot_pwd_email),
                    "Enter a valid email address.") { it.validateEmail()
                }
            }
        }
    }

    private fun forgotpassword(){


        val loader = showloader(this)
            val txtemail = findViewById<EditText>(R.id.tv_forgot_pwd_email)
            UserService()
                .forgotPassword(txtemail.text.toString())
                .response { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // result.get() holds the response bytes, which Kotlin's String
                            // constructor decodes as UTF-8 and shows unchanged.
                            Toast.makeText(this,String(result.get()), Toast.LENGTH_LONG).show()
                            val intent= Intent(this, LoginActivity::class.java);
                            // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already on the
                            // back stack, the activities above it, this one included, are closed
                            // rather than a second login screen being stacked.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)

                        }
                        is Result.Failure -> {
                            val ex = result.getException()
                            println(ex)
                            Toast.makeText(this,"Something went wrong. Please contact support.", Toast.LENGTH_LONG).show()
                        }
                    }
                    loader.dismiss();
                }




    }

}
