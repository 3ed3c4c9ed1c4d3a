/*
 * Checks, under Robolectric, the AerinPush plugin and its messaging service against the stubbed
 * Godot and Firebase. Each case goes through start, which clears the one Firebase app, builds a
 * fresh activity with the given launch intent and runs the plugin's onMainCreate. The case then
 * drives init, onMainResume, take_launch_data, request_permission or the service. Results are read
 * back from the signals kept on the stub Godot, the options saved in the plugin's preferences and
 * the "social" notification channel.
 */
package com.eltezo.aerin.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.FirebaseApp
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AerinPushTest {
	/**
	 * Sender id 99 becomes the suffix of the stubbed token, so a token ending ":99" shows which
	 * options took effect.
	 */
	val options = """{"app_id":"1:99:a","api_key":"k","project_id":"p","sender_id":"99"}"""
	lateinit var activity: Activity
	lateinit var godot: Godot

	fun start(intent: Intent = Intent()): AerinPush {
		// Needed because the stubbed initializeApp throws while a default app exists, and some
		// tests call start more than once.
		FirebaseApp.clearInstancesForTest()
		activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
		godot = Godot(activity)
		return AerinPush(godot).also { it.onMainCreate(activity) }
	}
	/**
	 * Gives the one argument of each signal with this name, in emitted order; single throws if a
	 * signal carries none or several.
	 */
	fun signals(name: String) = godot.signals.filter { it.first == name }.map { it.second.single() }
	fun saved() = activity.getSharedPreferences(AerinPush.PREFS, 0).getString("options", null)
	fun channel() = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("social")
	/**
	 * A push needs kind, its id extra and google.message_id; the test below shows that kind alone
	 * or the message id alone gives no data.
	 */
	fun push(kind: String, key: String) = Intent().putExtra("kind", kind).putExtra(key, "7").putExtra("google.message_id", "m")

	@Test fun manifestRegistersPluginAndService() {
		val manifest = File("src/main/AndroidManifest.xml").readText()
		val (name, cls) = Regex("""plugin\.v2\.(\w+)" android:value="([\w.]+)"""").find(manifest)!!.destructured
		assertEquals(name, (Class.forName(cls).getConstructor(Godot::class.java).newInstance(Godot(null)) as GodotPlugin).getPluginName())
		assertTrue("AerinMessagingService" in manifest && "firebase.MESSAGING_EVENT" in manifest)
	}

	@Test fun initEmitsTokenAndCreatesChannelThenIgnoresLaterOptions() {
		val plugin = start()
		plugin.init(options)
		// Sender 55 is ignored: the token still ends with ":99" and the saved options stay the
		// first ones.
		plugin.init(options.replace("99", "55"))
		assertEquals(listOf(plugin.get_token()), signals("token"))
		assertTrue(plugin.get_token().endsWith(":99"))
		assertNotNull(channel())
		assertEquals(options, saved())
	}

	@Test fun brokenOptionsLeavePushOff() {
		for (bad in listOf(options.replace("sender_id", "x"), "not json")) {
			val plugin = start()
			plugin.init(bad)
			// Each broken input leaves an empty token, no channel and nothing saved, and
			// ensureFirebase returns false.
			assertEquals(listOf("", null, null, false), listOf(plugin.get_token(), channel(), saved(), AerinPush.ensureFirebase(activity)))
		}
	}

	@Test fun launchDataIsHandedOverOnce() {
		val plugin = start(push("mail", "mail_id"))
		plugin.onMainResume()
		assertEquals("""{"kind":"mail","mail_id":"7"}""", plugin.take_launch_data())
		assertEquals("", plugin.take_launch_data())
		// The launching push goes only to take_launch_data and is never emitted as opened, even
		// after a resume.
		assertEquals(emptyList<Any>(), signals("opened"))
	}

	@Test fun intentsThatAreNotPushesGiveNoData() {
		for (intent in listOf(Intent().putExtra("google.message_id", "m"), Intent().putExtra("kind", "mail")))
			assertEquals("", start(intent).take_launch_data())
	}

	@Test fun resumeFromPushEmitsOpenedOnce() {
		val plugin = start()
		// Set after creation, so it stands for a push tapped while the game runs; the second
		// resume must not emit it again.
		activity.intent = push("lobby", "lobby_id")
		plugin.onMainResume()
		plugin.onMainResume()
		assertEquals(listOf("""{"kind":"lobby","lobby_id":"7"}"""), signals("opened"))
	}

	@Test fun requestPermissionAsksOnlyWhenNotGranted() {
		start().request_permission()
		assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
		val plugin = start()
		shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
		plugin.request_permission()
		// Once granted, no request is made; start gave a fresh activity, so the earlier request
		// cannot show up here.
		assertNull(shadowOf(activity).lastRequestedPermission)
	}

	@Test fun serviceRestoresFirebaseAndHandsOnNewTokens() {
		val plugin = start()
		plugin.init(options)
		FirebaseApp.clearInstancesForTest() // a new process, started by Firebase
		val service = Robolectric.buildService(AerinMessagingService::class.java).create().get()
		// The service brings back the Firebase app by itself, from the options that init saved.
		assertEquals(1, FirebaseApp.getApps(service).size)
		service.onNewToken("new")
		service.onNewToken("new")
		assertEquals("new", plugin.get_token())
		// The repeated token is emitted once; drop skips the token that init emitted.
		assertEquals(listOf("new"), signals("token").drop(1))
	}
}
