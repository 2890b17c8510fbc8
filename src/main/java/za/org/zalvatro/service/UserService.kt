/*
 * Builds Fuel requests for account actions: login, password reset, password change and uploading a
 * support screenshot. Each method returns an unsent `Request`. Bodies are small `JSONObject`s
 * built from the arguments, and the upload is a multipart file part.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.httpUpload
import java.io.File
import org.json.JSONObject
import za.org.zalvatro.common.ApiConfig

/**
 * Calls `ApiConfig.init()` on construction, before any request is built.
 */
class UserService() {

    init {
        ApiConfig.init()
    }

    /**
     * The client's `version` is sent alongside the credentials in the login body.
     */
    fun validationUser(email_address: String, password: String,version: String): Request {
        val data = JSONObject()
        data.put("email", email_address)
        data.put("password", password)
        data.put("version",version)
        return "/login".httpPost().body(data.toString())
    }

    fun forgotPassword(email_address: String): Request {
        val data = JSONObject()
        data.put("email", email_address)
        return "/forgotpassword".httpPost().body(data.toString())
    }

    /**
     * All three passwords are sent as given; this code does not check that `new_Password` equals
     * `confirm_password`.
     */
    fun changePassword(old_Password: String, new_Password: String, confirm_password: String): Request {
        val data = JSONObject()
        data.put("old_password",old_Password)
        data.put("new_password",new_Password)
        data.put("confirm_password",confirm_password)
        return "/change-password".httpPut().body(data.toString())
    }

    /**
     * The file at `picPath` is sent under the form field "image" with `picName` as its filename.
     */
    fun uploadScreenShot(picPath: String, picName: String): Request {
        return "upload/contact-support-file".httpUpload()
                .add(FileDataPart(File(picPath), name = "image", filename = picName))
    }

}
