// Stand-in for Firebase Instance ID (part of Firebase Cloud Messaging, which needs Google's
// servers): hands out one registration token made on this device.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val result = InstanceIdResult(UUID.randomUUID().toString())

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}

class InstanceIdResult(val token: String)
