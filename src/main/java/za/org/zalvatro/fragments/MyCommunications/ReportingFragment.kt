/*
 * Shows the reporting layout and opens a fixed reports web page when its one button is tapped.
 * onViewCreated makes the fragment the button's listener, onClick matches the id, and
 * launchBrowser sends an ACTION_VIEW intent for the address.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import za.org.zalvatro.R

class ReportingFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reporting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.Go_to_Resource_Center).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or an unmatched id reaches no branch, so nothing opens.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.Go_to_Resource_Center -> {
                launchBrowser()
            }
        }
    }

    private fun launchBrowser() {
        // The target is parsed from a constant string, with nothing appended per user or per
        // click.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/nest/reports"))
        startActivity(intent)
    }
}
