package org.godotengine.godot.plugin

/** Stand-in for Godot's signal declaration. */
class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
