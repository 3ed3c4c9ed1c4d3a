package com.google.android.gms.tasks

/** Stand-in for Play services' task: a finished one. */
class Task<T>(val result: T?, val exception: Exception?) {
	val isSuccessful get() = exception == null
	/**
	 * Runs the listener at once, unlike Play services, which posts it to the main thread.
	 */
	fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
