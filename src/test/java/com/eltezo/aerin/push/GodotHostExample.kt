/*
 * Runs the whole flow once and prints what a game would see instead of asserting it. The flow is a
 * launch from a mail push, the game's calls, a new token handed to the service, and then a lobby
 * push tapped while the game runs.
 */
package com.eltezo.aerin.push

import android.app.Activity
import android.content.Intent
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: Godot's part and the game's, with Robolectric as Android. */
@RunWith(RobolectricTestRunner::class)
class GodotHostExample {
	@Test fun run() {
		// A tapped mail push launches the game; the engine builds and starts the plugin.
		val activity = buildActivity(Activity::class.java, Intent().putExtra("kind", "mail")
			.putExtra("mail_id", "42").putExtra("google.message_id", "m1")).setup().get()
		val godot = Godot(activity)
		val plugin = AerinPush(godot)
		plugin.onMainCreate(activity)
		plugin.onMainResume()
		// The game's script.
		println("take_launch_data: " + plugin.take_launch_data())
		plugin.init("""{"app_id":"1:1234:a","api_key":"k","project_id":"p","sender_id":"1234"}""")
		// With the stubbed messaging, this prints the stored install id followed by ":1234".
		println("get_token: " + plugin.get_token())
		plugin.request_permission()
		println("asked: " + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
		// Android starts the messaging service and Firebase hands it a new token; then a lobby push is tapped.
		buildService(AerinMessagingService::class.java).create().get().onNewToken("new-token")
		activity.intent = Intent().putExtra("kind", "lobby").putExtra("lobby_id", "7").putExtra("google.sent_time", 1L)
		plugin.onMainResume()
		// The stub keeps signals in emitted order, so this prints the token signals and any opened
		// signal as they came.
		godot.signals.forEach { println("signal ${it.first}: ${it.second}") }
	}
}
