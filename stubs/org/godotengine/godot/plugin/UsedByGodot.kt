package org.godotengine.godot.plugin

/** Stand-in for Godot's mark on a method a game's script calls. */
annotation class UsedByGodot
