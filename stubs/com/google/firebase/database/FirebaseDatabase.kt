// Stand-in for the Firebase Realtime Database client (not served): the tree is read from the JSON file named by the
// setting FIREBASE_DB (default stubs/firebase.json); a node's value reaches its listeners on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor() {
    val reference get() = DatabaseReference(null)

    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        // A new object on each call, unlike Firebase, which returns one shared default instance.
        fun getInstance() = FirebaseDatabase()
    }
}

class DatabaseReference(private val path: String?) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners += path to listener
        // Delivered once; Firebase also calls onDataChange again on every later change of the
        // node.
        Handler(Looper.getMainLooper()).post {
            if (path to listener !in listeners) return@post
            var value: Any?
            try {
                value = JSONObject(File(System.getenv("FIREBASE_DB") ?: "stubs/firebase.json").readText())
                path?.split('/')?.forEach { value = (value as JSONObject).opt(it) }
            } catch (e: Exception) {
                return@post listener.onCancelled(DatabaseError(e.toString()))
            }
            listener.onDataChange(DataSnapshot(value))
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) { listeners -= path to listener }

    companion object { val listeners = HashSet<Pair<String?, ValueEventListener>>() }
}

class DataSnapshot(private val value: Any?) {
    fun getValue() = value
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
