package za.org.zalvatro

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendStandIn
import za.org.zalvatro.fragments.ManualSyncFragment

/**
 * Runs the app under Robolectric as a person would: the backend stand-in up on 127.0.0.1 and
 * `api.base.url` pointed at it, the manifest's launcher activity started, and each activity the app
 * starts built in turn. Waits idle the main looper in a short bounded loop (Fuel delivers there).
 */
class AppDriver {
    val backend = BackendStandIn()
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var activity: Activity

    fun start(): Activity {
        System.setProperty("api.base.url", "http://127.0.0.1:${backend.start()}/api")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return open(launch)
    }

    /**
     * Lets the app's last background work post to the main looper and run while this test still
     * holds its application, then stops the backend. A post left for the next test would run
     * inside Robolectric's set-up, before that test's application exists.
     */
    fun stop() {
        settle()
        backend.stop()
    }

    /** From the start to HomeScreen: the splash, the login as [email], the school in row [school]. */
    fun home(email: String = "principal@zalvatro.test", password: String = "Principal#2026", school: Int = 0): Activity {
        start()
        next()
        type(R.id.txtUserName, email)
        type(R.id.txtPwd, password)
        click(R.id.btnSignIn)
        next()
        clickRow(R.id.rv_schools_list, school)
        return next()
    }

    /** The page HomeScreen shows in frame_content. */
    val page: Fragment? get() = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.frame_content)

    /** Waits until HomeScreen shows a page of [type], with its view made. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> waitForPage(type: Class<T>): T = waitFor(type.simpleName) { page?.takeIf { type.isInstance(it) && it.view != null } as T? }
        .also { settle() }

    /** Lets the page's background fetches (against the in-process stand-in) finish and show their results. */
    fun settle() {
        val end = System.currentTimeMillis() + 700
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /** Turns the device's network off or back on, as the connectivity service reports it. */
    fun network(on: Boolean) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
        if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Builds the activity [intent] names, as the system would when the app starts it. */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /** Waits for the app to start its next activity, then opens it. */
    fun next(): Activity {
        val started = waitFor("an activity to start") { shadowOf(app).nextStartedActivity }
        return open(started)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [result] gives a value (at most [seconds]). */
    fun <T : Any> waitFor(what: String, seconds: Int = 15, result: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            result()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; the screen shows: ${texts()}")
    }

    fun <T : View> view(id: Int): T = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<T>(id))
        ?: activity.findViewById<T>(id) ?: throw AssertionError("no view ${app.resources.getResourceEntryName(id)} on screen")

    fun type(id: Int, text: String) = view<TextView>(id).setText(text)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun shows(text: String) = waitFor("\"$text\" on screen") { texts().firstOrNull { it.contains(text) } }

    /** Row [position] of the list [id] (inside [root], or on screen), laid out, once shown. */
    fun row(id: Int, position: Int, root: View? = null): View {
        val list = root?.findViewById(id) ?: view<RecyclerView>(id)
        return waitFor("row $position of the list") { list.measure(0, 0); list.layout(0, 0, 1080, 8000); list.findViewHolderForAdapterPosition(position) }.itemView
    }

    /** Clicks row [position] of the list [id], after waiting for it to be shown. */
    fun clickRow(id: Int, position: Int) {
        row(id, position).performClick()
        idle()
    }

    /** The texts a person sees: the activity's shown views, then the latest dialog's. */
    fun texts(): List<String> = texts(activity.window.decorView) + (dialog()?.window?.decorView?.let { texts(it) } ?: emptyList())

    /** The shown, non-blank texts inside [v]. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString().trim()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Goes back a page, as the device's back button does. */
    fun back() {
        activity.onBackPressed()
        idle()
    }

    /** Opens Sync from the drawer, then the dialog of [module] (its button on the Sync page). */
    fun openSync(module: Int) {
        click(R.id.nav_sync)
        waitForPage(ManualSyncFragment::class.java)
        click(module)
        waitFor("the sync dialog") { dialog()?.findViewById<Button>(R.id.btnSync) }
    }

    /** Starts the open Sync dialog and waits for its success prompt. */
    fun startSync() {
        click(R.id.btnSync)
        waitFor("the success prompt", 60) { dialog()?.takeIf { it.findViewById<Button>(R.id.btnSync) == null }?.findViewById<Button>(R.id.btnClose) }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Saves what the activity's window shows as a PNG (needs Robolectric's native graphics). */
    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
