/*
 * Shows the nest layout and, when its resource-center button is tapped, opens a fixed web page
 * through an ACTION_VIEW intent. onViewCreated makes the fragment itself the button's click
 * listener, and onClick passes a matching id on to launchBrowser.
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

class NestFragment : Fragment(), View.OnClickListener {
    var myvar = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wiring happens here, not in onCreateView, because requireView only returns a view once
        // onCreateView has returned it.
        requireView().findViewById<Button>(R.id.Go_to_Resource_Center).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.Go_to_Resource_Center -> {
                launchBrowser()
            }
        }
    }

    private fun launchBrowser() {
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portal.example/nest/nest-resource-categories"))
        startActivity(intent)
    }
}
