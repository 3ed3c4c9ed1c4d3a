package org.godotengine.godot

import android.app.Activity

/** Stand-in for the Godot engine: lends its activity and keeps the emitted signals, in order, for the game. */
class Godot(val activity: Activity?) {
	/**
	 * The real engine keeps no such list.
	 */
	val signals = mutableListOf<Pair<String, List<Any?>>>()
}
