/*
 * Shows the reading layout with two buttons, each opening a different fixed web address through an
 * ACTION_VIEW intent. The fragment listens to both buttons. onClick picks the address from the
 * companion constants by the clicked view's id and hands it to the shared launchBrowser.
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

class ReadingFragment : Fragment(), View.OnClickListener{

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val button: Button = requireView().findViewById<Button>(R.id.Go_to_Resource_Center)
        button.setOnClickListener(this)

        requireView().findViewById<Button>(R.id.go_to_nalibali).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Any other id, or a null view, falls through every branch and nothing is launched.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.Go_to_Resource_Center -> {
                launchBrowser(BOOK_DASH_URL)
            }
            za.org.zalvatro.giraffe.R.id.go_to_nalibali -> {
                launchBrowser(NALIBALI_URL)
            }
        }
    }

    /**
     * The intent carries only the parsed address, so the system chooses which installed app views
     * the link.
     */
    private fun launchBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    companion object {
        private const val BOOK_DASH_URL = "https://bookdash.org/books/"
        private const val NALIBALI_URL = "https://nalibali.org/"
    }
}
