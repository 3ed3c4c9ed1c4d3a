package com.google.firebase.messaging

/** Stand-in for Firebase's incoming message; nothing here reads it. */
class RemoteMessage
