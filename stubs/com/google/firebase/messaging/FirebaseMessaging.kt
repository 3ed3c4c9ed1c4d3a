package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

/** Stand-in for Firebase Cloud Messaging: a token from the sender id and an id kept per install. */
class FirebaseMessaging(private val app: FirebaseApp) {
	companion object {
		fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance())
	}

	/**
	 * Made locally and finished at once; Firebase fetches tokens from its servers.
	 */
	val token: Task<String> get() {
		val prefs = app.context.getSharedPreferences("firebase_messaging", 0)
		val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
		return Task("$id:${app.options.gcmSenderId}", null)
	}
}
