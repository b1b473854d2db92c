/*
 * Stand-in for Capacitor's Android API (the host program that loads these plug-ins), which can't
 * be built here. Only the members that the plug-ins call, written from those callers.
 */
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object whose puts return itself, so that results can be built in one chain. */
open class JSObject : JSONObject {
  constructor() : super()

  constructor(json: String) : super(json)

  override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

  override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }

  override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

class JSArray : JSONArray()

enum class PermissionState {
  GRANTED,
  DENIED,
}

/** Marks a method that the web app may call by its name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/** One call from the web app: its options, and the answer once resolved or rejected. */
class PluginCall(val data: JSObject) {
  @Volatile var result: JSObject? = null
  @Volatile var error: String? = null

  fun getString(name: String): String? = data.opt(name) as? String

  fun getInt(name: String, defaultValue: Int? = null): Int? = (data.opt(name) as? Int) ?: defaultValue

  fun getBoolean(name: String, defaultValue: Boolean? = null): Boolean? = (data.opt(name) as? Boolean) ?: defaultValue

  fun getObject(name: String): JSObject? = data.optJSONObject(name)?.let { JSObject(it.toString()) }

  fun resolve(data: JSObject) {
    result = data
  }

  fun reject(message: String) {
    error = message
  }
}

/** A plug-in: the host hands it the Activity, then calls load(). */
open class Plugin {
  lateinit var activity: Activity

  val context: Context
    get() = activity

  open fun load() {}

  /**
   * Any permission not granted gives DENIED in this stub, while Capacitor can also answer PROMPT
   * for one never asked.
   */
  fun getPermissionState(alias: String): PermissionState =
    if (permissionsFor(alias).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) PermissionState.GRANTED else PermissionState.DENIED

  /** Asks the system for the alias's permissions, then calls the named @PermissionCallback method. */
  fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
    activity.requestPermissions(permissionsFor(alias), 1)
    // The stub calls the callback at once, right after the request and whatever the answer, while
    // Capacitor calls it only after the user has answered.
    javaClass.getDeclaredMethod(callbackName, PluginCall::class.java).apply { isAccessible = true }.invoke(this, call)
  }

  private fun permissionsFor(alias: String): Array<String> =
    javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions.first { it.alias == alias }.strings
}
