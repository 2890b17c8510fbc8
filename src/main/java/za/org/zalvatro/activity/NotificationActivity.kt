/*
 * Manages Firebase Cloud Messaging for one fixed topic. The subscribe button subscribes this app
 * instance and then fetches the instance ID token, which is logged and shown as a toast. The
 * unsubscribe button removes the subscription. Both topic calls are asynchronous, so their toasts
 * only confirm that the request was started, not that it succeeded.
 */
package za.org.zalvatro.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging

import za.org.zalvatro.R

class NotificationActivity : AppCompatActivity() {

    val TOPIC = "TEST_TOPIC"
    val TAG = "FCM_ACTIVITY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        findViewById<Button>(R.id.btnSubscribe).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
                Toast.makeText(this@NotificationActivity, "Subscribe Topic: $TOPIC", Toast.LENGTH_SHORT).show()

                // subscribing to the topic and showing the current token
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    // Runs once the token lookup finishes; a failed task is only logged as a
                    // warning, and the user sees nothing.
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            Log.w(TAG, "getInstanceId failed", task.exception)
                            return
                        }

                        // Get new Instance ID token
                        Log.d(TAG, task.result?.token)
                        // baseContext is used because inside this anonymous listener, this refers
                        // to the listener rather than the activity.
                        Toast.makeText(baseContext, task.result?.token, Toast.LENGTH_SHORT).show()


                    }
                })
            }
        })

        findViewById<Button>(R.id.btnUnsubscribe).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC)
                Toast.makeText(this@NotificationActivity, "Unsubscribe Topic: $TOPIC", Toast.LENGTH_SHORT).show()
            }
        })

    }
}
