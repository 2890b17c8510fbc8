/*
 * Lets a user change their password. The form is checked locally and sent through UserService; on
 * success the stored password is updated and a dialog leads back to the login screen. Offline, the
 * submit button is dimmed, disabled and given no listener, and an online-only notice is shown. A
 * submit click runs formValid and calls changePassword only if it passes, and the response
 * callback then shows either the success dialog or an error toast.
 */
package za.org.zalvatro.fragments.MyProfile

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kittinunf.result.Result
import za.org.zalvatro.R
import za.org.zalvatro.activity.LoginActivity
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.android.showOnlineOnlyConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.service.UserService

class ChangePasswordFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Connectivity is checked only once, when the view is created, so regaining a connection
        // later does not enable the button until the view is rebuilt.
        if (activity?.let { isNotConnected(it) } == true) {
            requireView().findViewById<Button>(R.id.btnSubmit).isEnabled=false
            requireView().findViewById<Button>(R.id.btnSubmit).alpha=0.5f
            activity?.let { showOnlineOnlyConfirmation(it) }
        }else {
            requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            za.org.zalvatro.giraffe.R.id.btnSubmit->{
                if (formValid()){
                    changePassword()
                }
            }
        }
    }

    /**
     * Returns at the first failure, each with a toast, in this order: empty old password, empty
     * new, empty confirm, mismatch, then new shorter than eight characters. For example, new and
     * confirm both 'abcdefg' match but fail on length (7), while 'abcdefgh' passes. Only then are
     * the three fields passed to validate with the required rule, and the && chain stops at the
     * first false.
     */
    private fun formValid():Boolean
    {
        if (requireView().findViewById<EditText>(R.id.tv_change_old_pwd).text.toString().isEmpty()){
            Toast.makeText(activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }
        var tv_change_new_pwd=requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString()
        if (tv_change_new_pwd.isEmpty()){
            Toast.makeText(activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }
        val tv_change_conf_pwd = requireView().findViewById<EditText>(R.id.tv_change_conf_pwd)
        var confPwd = tv_change_conf_pwd.text.toString()
        if (confPwd.isEmpty()){
            Toast.makeText(activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }
        // On a mismatch the confirm field is cleared and passed to validate with the mismatch
        // message, so only the confirmation has to be retyped.
        if (tv_change_new_pwd!=confPwd){
            Toast.makeText(activity, "Confirm password is not matched", Toast.LENGTH_SHORT).show()
            tv_change_conf_pwd.setText("")
            validate(tv_change_conf_pwd,getString(R.string.confirm_password_not_matched)) { it.validateRequired() }
            return false
        }
        else if (requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString().length<8)
        {
            Toast.makeText(activity, "The new password must be at least 8 characters", Toast.LENGTH_SHORT).show()
            return false
        }
        return  validate(requireView().findViewById<EditText>(R.id.tv_change_old_pwd),getString(R.string.this_field_is_required)) { it.validateRequired() }
                &&validate(requireView().findViewById<EditText>(R.id.tv_change_new_pwd),getString(R.string.this_field_is_required)) { it.validateRequired() }
                &&validate(requireView().findViewById<EditText>(R.id.tv_change_conf_pwd),getString(R.string.this_field_is_required)) { it.validateRequired() }
    }


    private fun changePassword():Boolean {
        // The loader is shown before the request and dismissed inside the response callback after
        // either branch has run.
        val progressBar: Dialog? = activity?.let { showloader(it) }
        var tv_change_old_pwd = requireView().findViewById<EditText>(R.id.tv_change_old_pwd).text.toString()
        var tv_change_new_pwd = requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString()
        var tv_change_conf_pwd = requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).text.toString()
        if (tv_change_new_pwd!=tv_change_conf_pwd){
            Toast.makeText(activity,"Confirm password is wrong.", Toast.LENGTH_LONG).show()
            return false
        }
        var userService = UserService()
        userService.changePassword(tv_change_old_pwd,tv_change_new_pwd,tv_change_conf_pwd).responseString { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // LoginActivity signs in again with the stored password, so it must be the new one.
                    with(UserPreference) { UserPreference.instance(activity!!).user_password = tv_change_new_pwd }
                    showSuccessDialog()
                }
                is Result.Failure -> {
                    // The exception is only printed. The user sees a generic toast and stays on
                    // the form, so they can retry.
                    val ex = result.getException()
                    println(ex)
                    Toast.makeText(activity,
                        "Something went wrong. Please contact support.", Toast.LENGTH_LONG).show()
                }
            }
            progressBar?.dismiss()
        }
        // Returns true as soon as the request is sent, before any response arrives. Success or
        // failure is reported only through the callback.
        return true
    }

    private fun showSuccessDialog() {
        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Reuses the enrol_learner_step6 layout and replaces its message text with the
        // password-updated string.
        var promptView = layoutInflater.inflate(R.layout.enrol_learner_step6, null)
        var dialog = Dialog(activity!!)
        var btnCancel = promptView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)
        promptView.findViewById<TextView>(R.id.tv_welldone_message).text =  getString(R.string.password_updated)
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                val intent = Intent(activity, LoginActivity::class.java)
                // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the
                // activities above it are closed instead of another copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        })
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(promptView)
        // Not cancelable, so back presses and outside taps cannot close it. The close button is
        // the only way out, and it always goes to the login screen.
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        // Calling setLayout after the attributes are set changes the height to wrap content, so
        // the dialog fills the width but is only as tall as its content.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show()
    }

}
