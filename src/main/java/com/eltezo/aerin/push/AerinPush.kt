/*
 * Godot plugin that sets up Firebase Cloud Messaging, reports the device token and reports which
 * push the user tapped. Godot calls init with options JSON, and initFirebase builds the Firebase
 * app and saves that JSON so ensureFirebase can rebuild it later, as the messaging service does
 * before it starts. Tokens reach onToken either from the fetch in init or from the service through
 * the shared instance, and a token is emitted only when it changes. A tap found at launch is kept
 * in launchData for take_launch_data, while one found in the activity intent on resume is emitted
 * as opened. Both go through takePushData, which strips the extras so each tap is reported once.
 */
package com.eltezo.aerin.push

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

/**
 * FCM для соцпушей. Firebase либо уже поднят, либо поднимаем сами —
 * по опциям, сохранённым при init из Godot.
 *
 * Сигналы: token(String), opened(String JSON payload-а тапнутого пуша).
 */
class AerinPush(godot: Godot) : GodotPlugin(godot) {

	companion object {
		const val TAG = "AerinPush"
		const val PREFS = "aerin_push"
		const val CHANNEL = "social"
		/**
		 * Set in onMainCreate so the messaging service can reach the plugin; while it is null,
		 * tokens from the service are dropped.
		 */
		@Volatile var instance: AerinPush? = null

		/** Уже инициализирована или поднимаем из сохранённых опций. */
		fun ensureFirebase(ctx: Context): Boolean {
			// Any Firebase app that already exists counts as success.
			if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
			val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString("options", "") ?: ""
			// save is false because these options came from preferences.
			return stored.isNotEmpty() && initFirebase(ctx, stored, false)
		}

		fun initFirebase(ctx: Context, optionsJson: String, save: Boolean): Boolean {
			if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
			// Malformed JSON becomes null and so returns false instead of throwing.
			val o = try { JSONObject(optionsJson) } catch (e: Exception) { null } ?: return false
			val appId = o.optString("app_id"); val key = o.optString("api_key")
			val proj = o.optString("project_id"); val sender = o.optString("sender_id")
			// optString gives an empty string for a missing key, so all four fields must be
			// present.
			if (appId.isEmpty() || key.isEmpty() || proj.isEmpty() || sender.isEmpty()) {
				Log.i(TAG, "incomplete Firebase options: push off")
				return false
			}
			return try {
				FirebaseApp.initializeApp(ctx, FirebaseOptions.Builder()
					.setApplicationId(appId).setApiKey(key)
					.setProjectId(proj).setGcmSenderId(sender).build())
				// Options are stored only after initializeApp succeeds, so ensureFirebase does not
				// replay options that just failed here.
				if (save) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
					.edit().putString("options", optionsJson).apply()
				true
			} catch (e: Exception) {
				Log.w(TAG, "Firebase init failed: push off", e)
				false
			}
		}
	}

	private var token = ""
	private var launchData = ""
	private var ready = false

	override fun getPluginName() = "AerinPush"
	override fun getPluginSignals(): Set<SignalInfo> = setOf(
		SignalInfo("token", String::class.java),  // String
		SignalInfo("opened", String::class.java), // String (JSON)
	)

	override fun onMainCreate(activity: Activity?): View? {
		instance = this
		activity?.applicationContext?.let { ensureFirebase(it) }
		activity?.intent?.let { launchData = takePushData(it) } // тап по пушу при запуске
		return null
	}

	override fun onMainResume() {
		// takePushData empties the intent it reads, so a tap already taken in onMainCreate is not
		// emitted again here.
		val intent = activity?.intent ?: return
		val data = takePushData(intent)
		if (data.isNotEmpty()) runOnRenderThread { emitSignal("opened", data) }
	}

	@UsedByGodot
	fun init(optionsJson: String) {
		val ctx = activity?.applicationContext ?: return
		// On failure there is no channel, no ready flag and no token request.
		if (!initFirebase(ctx, optionsJson, true)) return
		createChannel(ctx)
		ready = true
		FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
			if (t.isSuccessful && t.result != null) onToken(t.result)
			else Log.w(TAG, "token failed", t.exception)
		}
	}

	@UsedByGodot
	fun get_token(): String = token

	@UsedByGodot
	fun take_launch_data(): String { val d = launchData; launchData = ""; return d }

	@UsedByGodot
	fun request_permission() {
		val act = activity ?: return
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			ContextCompat.checkSelfPermission(act, android.Manifest.permission.POST_NOTIFICATIONS)
			!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(act,
				arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7301)
		}
	}

	fun onToken(t: String) {
		// The same token from both init and the service is emitted only once.
		if (t == token) return
		token = t
		runOnRenderThread { emitSignal("token", t) }
	}

	private fun createChannel(ctx: Context) {
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// The channel is created once, and an existing one is left unchanged.
		if (nm.getNotificationChannel(CHANNEL) == null) {
			nm.createNotificationChannel(NotificationChannel(CHANNEL,
				"Друзья и почта", NotificationManager.IMPORTANCE_HIGH))
		}
	}

	private fun takePushData(i: Intent): String {
		val extras = i.extras ?: return ""
		// Without a kind extra, the intent is not treated as a push.
		val kind = extras.getString("kind") ?: return ""
		// берём только интенты, пришедшие из FCM-пуша
		val isPush = extras.getString("google.message_id") != null ||
			extras.getString("gcm.notification.title") != null ||
			extras.containsKey("google.sent_time")
		if (!isPush) return ""
		val o = JSONObject().put("kind", kind)
		// Only these optional extras are copied, and absent ones are left out; for example,
		// kind=mail with mail_id=42 gives {"kind":"mail","mail_id":"42"}.
		listOf("sender", "mail_id", "lobby_id").forEach { k ->
			extras.getString(k)?.let { o.put(k, it) }
		}
		// потребляем — иначе каждый resume давал бы повторный opened
		listOf("kind", "sender", "mail_id", "lobby_id", "google.message_id", "google.sent_time")
			.forEach { i.removeExtra(it) }
		return o.toString()
	}
}
