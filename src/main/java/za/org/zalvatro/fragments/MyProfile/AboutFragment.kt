/*
 * Shows the school's name and fixed build, release and environment text on an about screen, and
 * sends the home button to a new home fragment. Views are looked up after inflation in
 * onViewCreated, which also registers this fragment as the click handler that onClick dispatches
 * by view id.
 */
package za.org.zalvatro.fragments.MyProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment

class AboutFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tv_schoolname = requireView().findViewById<TextView>(R.id.tv_schoolname)
        tv_schoolname.setText(DataManager.schoolInstance.name)

        // The version, release and environment labels get literal strings here rather than values
        // read from the build or a config.
        val tv_Apk_build_version = requireView().findViewById<TextView>(R.id.tv_Apk_build_version)
        tv_Apk_build_version.text = "1.80"
        val tv_release_date = requireView().findViewById<TextView>(R.id.tv_release_date)
        tv_release_date.text = "31-Oct-2021"
        val tv_apk_environment = requireView().findViewById<TextView>(R.id.tv_apk_environment)
        tv_apk_environment.text = "https://app.example/api"

        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)


    }

    override fun onClick(view: View?) {

        when (view?.id) {

            // Home here loads a fresh HomeFragment through loadPage rather than popping the back
            // stack as the parenting zone screen does.
            za.org.zalvatro.giraffe.R.id.imgHome->{
                val someFragment: Fragment = HomeFragment()
                HomeScreen.homeScreen?.loadPage(someFragment)
            }
        }
    }
}
