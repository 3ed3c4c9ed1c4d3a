package com.google.firebase

/** Stand-in for Firebase's options: keeps what is read. */
class FirebaseOptions(val gcmSenderId: String) {
	class Builder {
		private var sender = ""
		/**
		 * Ignores its argument, unlike Firebase, whose build also requires the application id.
		 */
		fun setApplicationId(id: String) = this
		fun setApiKey(key: String) = this
		fun setProjectId(id: String) = this
		fun setGcmSenderId(id: String) = apply { sender = id }
		fun build() = FirebaseOptions(sender)
	}
}
