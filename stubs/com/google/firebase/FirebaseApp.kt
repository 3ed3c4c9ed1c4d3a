package com.google.firebase

import android.content.Context

/** Stand-in for Firebase's app: the one default app. */
class FirebaseApp(val context: Context, val options: FirebaseOptions) {
	companion object {
		private var default: FirebaseApp? = null

		/**
		 * Ignores ctx and knows only the default app; Firebase also keeps named ones.
		 */
		fun getApps(ctx: Context) = listOfNotNull(default)
		fun getInstance() = checkNotNull(default) { "FirebaseApp is not initialized" }
		fun initializeApp(ctx: Context, options: FirebaseOptions): FirebaseApp {
			check(default == null) { "FirebaseApp already exists" }
			return FirebaseApp(ctx, options).also { default = it }
		}
		fun clearInstancesForTest() { default = null }
	}
}
