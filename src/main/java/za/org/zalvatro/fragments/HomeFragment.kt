/*
 * Builds a home menu whose tiles depend on the build flavor, and sends taps on those tiles to
 * other screens. onCreateView inflates the layout, and onViewCreated fills in the welcome line and
 * school name. It then uses the flavor to decide which tiles are visible and which ones get this
 * fragment as their click listener. onClick maps the tapped view id to a new fragment and title
 * and passes both to loadPage on the static HomeScreen.homeScreen; if that reference is null, the
 * tap does nothing.
 */
package za.org.zalvatro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.MyBusiness.MyBusinessFragment
import za.org.zalvatro.fragments.MyChild.MyChildStep1Fragment
import za.org.zalvatro.fragments.MyCommunications.MyToolsFragment
import za.org.zalvatro.fragments.MyLearners.MyLearnersFragment
import za.org.zalvatro.fragments.MyProfile.MeFragment
import za.org.zalvatro.fragments.MyProfile.MeerkatMyProfile.MeerkatMyProfileStep1Fragment
import za.org.zalvatro.fragments.MySchool.MySchoolFragment
import za.org.zalvatro.fragments.MyStaff.MyStaffFragment

class HomeFragment : Fragment(), View.OnClickListener {

    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * The views are looked up in the root that onCreateView returned, so all view setup happens
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val txtWelcome = view.findViewById<TextView>(R.id.txtWelcome)
        val tv_schoolname = view.findViewById<TextView>(R.id.tv_schoolname)
        val tv_sub_title = view.findViewById<TextView>(R.id.tv_sub_title)
        val learners = view.findViewById<View>(R.id.learners)
        val myschool = view.findViewById<View>(R.id.myschool)
        val mystaff = view.findViewById<View>(R.id.mystaff)
        val llMyBusiness = view.findViewById<View>(R.id.llMyBusiness)
        val llMe = view.findViewById<View>(R.id.llMe)
        val mycommunications = view.findViewById<View>(R.id.mycommunications)
        val mychild = view.findViewById<View>(R.id.mychild)
        val mychild_ecdcentre = view.findViewById<View>(R.id.mychild_ecdcentre)
        val mycommunicationsforLion = view.findViewById<View>(R.id.mycommunicationsforLion)
        // The school name comes from DataManager.schoolInstance, while the greeting comes from
        // CurrentUser, so the two labels are filled from separate shared objects.
        txtWelcome.text = "Welcome " + CurrentUser.name
        val school = DataManager.schoolInstance
        tv_schoolname.text = school.name
        // The flavors are compared after upper-casing both sides, so a flavor of "giraffe" matches
        // GIRAFFE. There is no else branch, so an unmatched flavor gets no listeners and the
        // layout's own visibility is left as it is.
        when {
            // Six tiles are shown here and each one gets a listener. The three Lion-only tiles are
            // hidden.
            BuildFlavor.GIRAFFE.toString().toUpperCase() == BuildConfig.FLAVOR.toUpperCase() -> {
                learners.setOnClickListener(this)
                myschool.setOnClickListener(this)
                mystaff.setOnClickListener(this)
                llMyBusiness.setOnClickListener(this)
                llMe.setOnClickListener(this)
                mycommunications.setOnClickListener(this)
                learners.visibility = View.VISIBLE
                myschool.visibility = View.VISIBLE
                mystaff.visibility = View.VISIBLE
                llMyBusiness.visibility = View.VISIBLE
                llMe.visibility = View.VISIBLE
                mycommunications.visibility = View.VISIBLE
                mychild.visibility = View.GONE
                mychild_ecdcentre.visibility = View.GONE
                mycommunicationsforLion.visibility = View.GONE
            }
            // School, staff and business are hidden here and also get no listener, so their
            // onClick branches can't be reached in this flavor. Only learners, communications and
            // Me respond to taps.
            BuildFlavor.MEERKAT.toString().toUpperCase() == BuildConfig.FLAVOR.toUpperCase() -> {
                learners.setOnClickListener(this)
                mycommunications.setOnClickListener(this)
                llMe.setOnClickListener(this)
                myschool.visibility = View.GONE
                mystaff.visibility = View.GONE
                llMyBusiness.visibility = View.GONE
                learners.visibility = View.VISIBLE
                mycommunications.visibility = View.VISIBLE
                llMe.visibility = View.VISIBLE
                mychild.visibility = View.GONE
                mychild_ecdcentre.visibility = View.GONE
                mycommunicationsforLion.visibility = View.GONE
            }
            // INVISIBLE hides the sub-title but keeps its space in the layout, unlike the GONE
            // tiles. Only the three child and communications tiles get a listener in this flavor.
            BuildFlavor.LION.toString().toUpperCase() == BuildConfig.FLAVOR.toUpperCase() -> {
                tv_sub_title.visibility = View.INVISIBLE
                learners.visibility = View.GONE
                myschool.visibility = View.GONE
                mystaff.visibility = View.GONE
                llMyBusiness.visibility = View.GONE
                llMe.visibility = View.GONE
                mycommunications.visibility = View.GONE
                mychild.visibility = View.VISIBLE
                mychild_ecdcentre.visibility = View.VISIBLE
                mycommunicationsforLion.visibility = View.VISIBLE
                mychild.setOnClickListener(this)
                mychild_ecdcentre.setOnClickListener(this)
                mycommunicationsforLion.setOnClickListener(this)
            }
        }
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing is loaded.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.learners -> {
                // Each tap builds a new fragment instance, so no screen state is carried over from
                // an earlier visit.
                var fragment = MyLearnersFragment()
                var title = getString(R.string.my_learners)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            R.id.myschool -> {
                var fragment = MySchoolFragment()
                var title = getString(R.string.my_school)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            R.id.mystaff -> {
                var fragment = MyStaffFragment()
                var title = getString(R.string.my_staff)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            R.id.llMyBusiness -> {
                var fragment = MyBusinessFragment()
                var title = getString(R.string.my_buisness)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            R.id.llMe -> {
                // The Me tile has a listener only in the Giraffe and Meerkat flavors, and each of
                // those opens a different profile screen under the same title.
                when (BuildConfig.FLAVOR.toUpperCase()) {
                    BuildFlavor.GIRAFFE.toString().toUpperCase() -> {
                        val fragment = MeFragment()
                        val title = getString(R.string.view_my_profile)
                        HomeScreen.homeScreen?.loadPage(fragment, title)
                    }
                    BuildFlavor.MEERKAT.toString().toUpperCase() -> {
                        val fragment = MeerkatMyProfileStep1Fragment()
                        val title = getString(R.string.view_my_profile)
                        HomeScreen.homeScreen?.loadPage(fragment, title)
                    }
                }
            }
            R.id.mycommunications -> {
                var fragment = MyToolsFragment()
                var title = getString(R.string.my_communications)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            R.id.mychild -> {
                // The "My Child" and "ECD Centre" tiles open the same fragment type and differ
                // only in the "goto" argument, which is "profile" here and "ecd_center" below.
                var fragment = MyChildStep1Fragment()
                var bundle = Bundle()
                bundle.putString("goto", "profile")
                fragment.arguments = bundle
                var title = getString(R.string.my_child)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            R.id.mychild_ecdcentre -> {
                var fragment = MyChildStep1Fragment()
                var bundle = Bundle()
                bundle.putString("goto", "ecd_center")
                fragment.arguments = bundle
                // This title is a literal string, while every other branch reads its title from
                // string resources.
                var title = "My Child's ECD Centre"
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
            // This Lion tile is a separate view from mycommunications, but it opens the same tools
            // fragment with the same title.
            R.id.mycommunicationsforLion -> {
                var fragment = MyToolsFragment()
                var title = getString(R.string.my_communications)
                HomeScreen.homeScreen?.loadPage(fragment, title)
            }
        }
    }
}
