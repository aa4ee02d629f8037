package com.m4399.minigame.sdk.utils

import app.procinfo.classForName
import app.procinfo.getFieldValue
import app.procinfo.getStaticField
import app.procinfo.invokeMethod
import app.procinfo.invokeStatic

/**
 * Reads a static field of this class. Throws NoSuchFieldException if it is absent.
 */
fun <T> Class<*>.get(fieldName: String): T? = getStaticField<T>(fieldName)

/**
 * Reads a field of this object. Throws NoSuchFieldException if it is absent.
 */
fun Any.get(fieldName: String): Any? = getFieldValue(fieldName)

/**
 * Loads a class by name, or null.
 */
fun forName(className: String): Class<*>? = className.classForName(className)

/**
 * Calls a static method when the receiver is a class, else a method of the object. Null on failure.
 */
fun Any.invoke(methodName: String, vararg params: Any): Any? =
    if (this is Class<*>) invokeStatic<Any>(methodName, *params) else invokeMethod<Any>(methodName, *params)
