package com.google.firebase.messaging

import android.app.Service
import android.content.Intent

/** Stand-in for Firebase's messaging service. */
abstract class FirebaseMessagingService : Service() {
	override fun onBind(intent: Intent?) = null
	/**
	 * Nothing here calls this; Firebase's service calls it itself when a token is issued.
	 */
	open fun onNewToken(token: String) {}
	open fun onMessageReceived(message: RemoteMessage) {}
}
