/*
 * Stand-in for Capacitor's plug-in annotations (see ../Capacitor.kt): only the members that the
 * plug-ins use.
 */
package com.getcapacitor.annotation

/**
 * Unlike Capacitor's, name has no default and requestCodes is absent.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val alias: String, val strings: Array<String>)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
