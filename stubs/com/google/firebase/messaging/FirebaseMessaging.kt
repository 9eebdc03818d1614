// Stand-in for Firebase Messaging's token (FCM needs Google Play services and Google's servers): hands out a random id made once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * A random UUID, fixed for the process, not a token issued by FCM's servers.
     */
    private val id = UUID.randomUUID().toString()

    val token: Task<String>
        get() = if (available) Tasks.forResult(id) else Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        /** Whether Google's servers can be reached; a test sets false to be offline. */
        @JvmStatic
        var available = true

        @JvmStatic
        fun getInstance() = shared
    }
}
