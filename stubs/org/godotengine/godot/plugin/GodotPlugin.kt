package org.godotengine.godot.plugin

import android.app.Activity
import android.view.View
import org.godotengine.godot.Godot

/** Stand-in for Godot's plugin base, which works through native code: what plugins here call. */
abstract class GodotPlugin(private val godot: Godot) {
	protected val activity get() = godot.activity

	abstract fun getPluginName(): String
	open fun getPluginSignals() = emptySet<SignalInfo>()
	open fun onMainCreate(activity: Activity?): View? = null
	open fun onMainResume() {}
	/**
	 * Runs at once on the caller's thread; Godot queues it for the render thread.
	 */
	fun runOnRenderThread(action: Runnable) = action.run()

	protected fun emitSignal(name: String, vararg args: Any?) {
		require(getPluginSignals().any { it.name == name }) { "undeclared signal $name" }
		godot.signals += name to args.toList()
	}
}
