/*
 * Support screen showing the school name, a help-desk link chosen by build flavor, and a WhatsApp
 * contact button. The WhatsApp flow first needs READ_CONTACTS, which is requested on API 23 and
 * above when it is not yet granted. That request ends the click, and the contact check happens on
 * a later click. It then looks the number up in the contacts provider. If the number is found, it
 * opens a WhatsApp send link with the number in E.164 form and a preset message. Otherwise it
 * opens the system insert-contact screen, prefilled with the name and number.
 */
package za.org.zalvatro.fragments.MyProfile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.data.DataManager

/**
 * A simple [Fragment] subclass.
 */
class SupportFragment : Fragment(), View.OnClickListener {

    var attachmentUrl: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvSchoolName).text =
            DataManager.schoolInstance.name
        requireView().findViewById<TextView>(R.id.txtHelpDeskLink).setTextColor(Color.parseColor("#01afec"))
        requireView().findViewById<TextView>(R.id.txtHelpDeskLink).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.whatsapp_contact).setOnClickListener(this)

    }

    override fun onClick(v: View?) {

        when (v?.id) {

            R.id.txtHelpDeskLink -> {
                // Each flavor name is compared with BuildConfig.FLAVOR; a build whose flavor
                // matches none of the three makes this click do nothing.
                if (BuildFlavor.GIRAFFE.apply() == BuildConfig.FLAVOR) {
                    launchBrowser("https://helpdesk.example/gas-portal/giraffe/helpdesk")
                } else if (BuildFlavor.MEERKAT.apply() == BuildConfig.FLAVOR) {
                    launchBrowser("https://helpdesk.example/gas-portal/meerkat/helpdesk")
                } else if (BuildFlavor.LION.apply() == BuildConfig.FLAVOR) {
                    launchBrowser("https://helpdesk.example/gas-portal/lion/helpdesk")
                }
            }

            R.id.whatsapp_contact -> {
                // The number serves both as the contact lookup key and as the WhatsApp target.
                addToWhatsapp("+27 21 555 0100", "Support Contact")
            }
        }

    }

    /**
     * Opens whatever app handles the URI; if no app can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    private fun launchBrowser(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        startActivity(intent)
    }

    private fun addToContacts(number: String, name: String) {
        val intent = Intent(Intent.ACTION_INSERT)
        // ACTION_INSERT with the RawContacts content type opens the contacts editor with the name
        // and phone extras prefilled.
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
            .putExtra(ContactsContract.Intents.Insert.PHONE, number)
        startActivityForResult(intent, 1)
    }

    private fun addToWhatsapp(number: String?, contactName: String) {

        // Below API 23, permissions are granted at install time, so the runtime check is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && activity!!.checkSelfPermission(
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 25)
        } else {

            // A null number does nothing, even after permission is granted.
            if (number != null) {
                if (contactExists(context!!, number)) {
                    openWhatsappConversation(number, "Query help desk")
                } else {
                    addToContacts(number, contactName)
                }
            }
        }
    }

    fun contactExists(context: Context, number: String?): Boolean {
        // The number is URI-encoded so that its spaces and plus sign stay within one path segment
        // of the filter URI.
        val lookupUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        val mPhoneNumberProjection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
        var cur: Cursor? = null
        try {
            cur = context.contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)
            // Any row counts as a match; the finally block closes the cursor on the return path
            // and on the exception path.
            if (cur!!.moveToFirst()) {
                return true
            }
        } finally {
            cur?.close()
        }
        return false
    }

    /**
     * Parses the number, formats it as E.164, so "+1 212 555 0100" becomes "+12125550100", and
     * opens the WhatsApp send link with the message as the text parameter.
     */
    fun openWhatsappConversation(mobile: String?, message: String) {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        try {
            val phoneNumber = phoneUtil.parse(mobile, "+27")
            val formattedPhoneNumber: String =
                phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://api.whatsapp.com/send?phone=$formattedPhoneNumber&text=$message")
            )
            context!!.startActivity(intent)
        } catch (e: NumberParseException) {
            // A parse failure is only written to standard error, and no conversation is opened.
            System.err.println("NumberParseException was thrown: $e")
        }
    }

}
