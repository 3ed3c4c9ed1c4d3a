/*
 * Messaging service that brings up Firebase from saved options before the base service starts, and
 * passes new tokens to the plugin instance if one exists.
 */
package com.eltezo.aerin.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AerinMessagingService : FirebaseMessagingService() {
	override fun onCreate() {
		AerinPush.ensureFirebase(applicationContext)
		super.onCreate()
	}

	override fun onNewToken(token: String) {
		AerinPush.instance?.onToken(token)
	}

	// Входящие сообщения здесь не обрабатываются.
	override fun onMessageReceived(message: RemoteMessage) {}
}
