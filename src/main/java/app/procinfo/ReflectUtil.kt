/*
 * Finds fields and methods by name across a class and its superclasses, makes them accessible, and
 * memoizes each hit in the global fieldCache and methodCache. findField and findMethod do the
 * lookups. The invoke, get and set extensions build argument types with typesOf and then go
 * through those lookups; makeWritable clears a final flag before a set. The invoke helpers log and
 * return null on any Exception, while the field helpers let exceptions reach the caller.
 */
package app.procinfo

import android.os.Build
import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Keys are plain hash ints, so two lookups can share a key. Readers recheck the name, and a
 * method's parameter types, before trusting a hit.
 */
val fieldCache = HashMap<Int, Field>()
val methodCache = HashMap<Int, Method>()
/**
 * Class.getField and the lookups below it are held as Method objects so that findField and
 * findMethod can call them reflectively as last attempts. A failure inside them arrives wrapped in
 * InvocationTargetException, which those callers catch as Exception.
 */
val getFieldMethod: Method = Class::class.java.getDeclaredMethod("getField", String::class.java)
val getDeclaredFieldMethod: Method = Class::class.java.getDeclaredMethod("getDeclaredField", String::class.java)
val getMethodMethod: Method = Class::class.java.getDeclaredMethod("getMethod", String::class.java, arrayOf<Class<*>>()::class.java)
val getDeclaredMethodMethod: Method = Class::class.java.getDeclaredMethod("getDeclaredMethod", String::class.java, arrayOf<Class<*>>()::class.java)


val primitiveTypes: Map<Class<*>, Class<*>> by lazy {
    mapOf(
        Boolean::class.javaPrimitiveType!! to Boolean::class.javaObjectType,
        Byte::class.javaPrimitiveType!! to Byte::class.javaObjectType,
        Char::class.javaPrimitiveType!! to Char::class.javaObjectType,
        Short::class.javaPrimitiveType!! to Short::class.javaObjectType,
        Int::class.javaPrimitiveType!! to Int::class.javaObjectType,
        Long::class.javaPrimitiveType!! to Long::class.javaObjectType,
        Double::class.javaPrimitiveType!! to Double::class.javaObjectType,
        Float::class.javaPrimitiveType!! to Float::class.javaObjectType,
    )
}

/**
 * 为类名、方法和参数类型生成一个缓存键。
 */
fun computeCacheKey(clazz: Class<*>, name: String, paramTypes: Array<out Class<*>>?): Int {
    // With a single String parameter, the key is clazz.hashCode() xor name.hashCode() xor 1 xor
    // String.class.hashCode(). A null or empty array adds nothing, which gives the same
    // class-xor-name value that findField uses.
    var result = clazz.hashCode() xor name.hashCode()
    paramTypes?.let {
        if (it.isNotEmpty()) {
            result = result xor it.size
            it.forEach { paramType -> result = result xor paramType.hashCode() }
        }
    }
    return result
}

/**
 * 将基本类型转换为包装类型，如果适用的话。
 */
fun wrapPrimitive(cls: Class<*>?): Class<*>? {
    return cls?.let {
        // int.class yields Integer.class, a non-primitive class comes back unchanged, and null
        // stays null.
        if (it.isPrimitive) primitiveTypes[cls] else cls
    }
}

/**
 * Whether an argument of type clz can be passed for this parameter type, boxed or not.
 */
fun Class<*>.accepts(clz: Class<*>): Boolean = isAssignableFrom(clz) || wrapPrimitive(this) == clz

// 加载类时处理异常
fun Any.classForName(className: String): Class<*>? {
    return try {
        // A failure is logged under the reflect tag and turned into null. The receiver is never
        // used.
        Class.forName(className)
    } catch (e: Exception) {
        Log.e("reflect", "无法加载类名为$className", e)
        null
    }
}

// 获取静态字段，支持泛型
fun <T> Class<*>.getStaticField(fieldName: String): T? {
    // Throws NoSuchFieldException when the name is absent. Passing the Class as the object is
    // accepted because a static field ignores it.
    val field = findField(this, fieldName)
    @Suppress("UNCHECKED_CAST")
    return field.get(this) as T?
}

/**
 * 获取已声明方法的索引。
 */
fun indexMethods(receiver: Class<*>): HashMap<Int, Method> {
    // Uses the same keys as methodCache but builds a fresh map and leaves methodCache untouched.
    val indexList = HashMap<Int, Method>()
    for (method in receiver.declaredMethods) {
        val name = method.name
        val key = computeCacheKey(receiver, name, method.parameterTypes)
        indexList[key] = method
    }
    return indexList
}

/**
 * 调用静态方法。
 */
fun <T> Class<*>.invokeStatic(name: String, vararg params: Any): T? {
    return try {
        // Argument types are the runtime classes of params, so an Int argument is looked up as
        // Integer. A lookup failure, or an exception thrown by the target, lands in the catch and
        // becomes null.
        @Suppress("UNCHECKED_CAST")
        findMethod(this, name, params.typesOf(), *params).invoke(null, *params) as T?
    } catch (e: Exception) {
        Log.e("reflect", "invoke error: $this.$name(${params.contentToString()})", e)
        null
    }
}

// 获取实例字段值
fun Any.getFieldValue(fieldName: String): Any? {
    return findField(this::class.java, fieldName).get(this)
}

// 调用实例方法，支持泛型
fun <T> Any.invokeMethod(name: String, vararg params: Any): T? {
    return try {
        @Suppress("UNCHECKED_CAST")
        findMethod(this::class.java, name, params.typesOf(), *params).invoke(this, *params) as T?
    } catch (e: Exception) {
        Log.e("reflect", "invoke error: $this.$name(${params.contentToString()})", e)
        null
    }
}

// 设置静态字段值
fun setStaticField(receiver: Class<*>, fieldName: String, value: Any) {
    val field = findField(receiver, fieldName)
    makeWritable(field)
    field.set(receiver, value)
}

// 设置实例字段值
fun Any.setFieldValue(fieldName: String, value: Any) {
    val field = findField(this::class.java, fieldName)
    makeWritable(field)
    field.set(this, value)
}

// 移除final修饰符，准备修改字段
fun makeWritable(field: Field) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Reads the accessFlags field of the Field object itself and masks off only the FINAL bit.
        // For example, flags 0x19 (public static final) become 0x09. On releases below M nothing
        // changes.
        val accessFlags = findField(field.javaClass, "accessFlags")
        accessFlags.isAccessible = true
        val flags = accessFlags.get(field) as Int
        if (Modifier.isFinal(flags)) {
            accessFlags.set(field, flags and Modifier.FINAL.inv())
        }
    }
}

/**
 * 返回给定参数的类型。
 */
fun Array<out Any>.typesOf(): Array<Class<*>> {
    // Each element reports its runtime class: 5 gives Integer and "a" gives String.
    return map { it.javaClass }.toTypedArray()
}

// 根据名称查找字段
fun findField(startClass: Class<*>?, name: String): Field {
    var clazz = startClass
    while (clazz != null) {
        // Parameter types play no part in field keys. A hit is still rechecked by name because
        // different class/name pairs can share a key; a field of another name is dropped.
        val key = clazz.hashCode() xor name.hashCode()
        var field: Field? = fieldCache[key]?.takeIf { name == it.name }
        if (field != null) return field
        // 查找字段的逻辑...
        try {
            // The search order is: a declared field of this class of any visibility, then a public
            // field of this class or its supertypes, then both again through the held Method
            // objects.
            field = clazz.getDeclaredField(name)
        } catch (e: NoSuchFieldException) {
            // ignore
        }

        if (field == null) {
            try {
                field = clazz.getField(name)
            } catch (e: NoSuchFieldException) {
                // ignore
            }
        }
        if (field == null) {
            try {
                field = getFieldMethod.invoke(clazz, name) as Field
            } catch (e: Exception) {
                // ignore
            }
        }

        if (field == null) {
            try {
                field = getDeclaredFieldMethod.invoke(clazz, name) as Field
            } catch (e: Exception) {
                // ignore
            }
        }

        if (field != null) {
            if (!field.isAccessible) {
                field.isAccessible = true
            }
            // The field is cached under the key of the class where it was found, which may be a
            // superclass. A later lookup starting from the subclass therefore still walks up
            // before it hits the cache.
            fieldCache[key] = field
            return field
        }
        clazz = clazz.superclass // 移动到父类继续查找
    }
    throw NoSuchFieldException("Field $name not found in $startClass and super class")
}

/**
 * 查找给定类中匹配的方法。
 */
fun findMethod(
    clazz: Class<*>,
    name: String,
    paramTypes: Array<out Class<*>> = emptyArray(),
    vararg params: Any
): Method {
    // 遍历当前类及其超类来查找方法
    var clz: Class<*>? = clazz
    while (clz != null) {
        // This first pass needs an exact signature match, so boxed types from typesOf never match
        // primitive parameters here.
        val key = computeCacheKey(clz, name, paramTypes)
        // A cache hit is accepted when its name matches and each requested type fits its parameter,
        // since overloads with the same types in another order share a key. Others are dropped.
        var method = methodCache[key]?.takeIf {
            name == it.name && paramTypes.size == it.parameterTypes.size &&
                it.parameterTypes.indices.all { i -> it.parameterTypes[i].accepts(paramTypes[i]) }
        }
        if (method != null) return method

        // 方法查找的多种方式...
        try {
            method = clz.getDeclaredMethod(name, *paramTypes)
        } catch (e: NoSuchMethodException) {
            // ignore
        }

        if (method == null) {
            try {
                method = clz.getMethod(name, *paramTypes)
            } catch (e: NoSuchMethodException) {
                // ignore
            }
        }

        if (method == null) {
            try {
                method = getDeclaredMethodMethod.invoke(clz, name, paramTypes) as Method
            } catch (e: Exception) {
                // ignore
            }
        }

        if (method == null) {
            try {
                method = getMethodMethod.invoke(clz, name, paramTypes) as Method
            } catch (e: Exception) {
                // ignore
            }
        }

        // 如果方法不为null，则返回该方法
        if (method != null) {
            if (!method.isAccessible) {
                method.isAccessible = true
            }
            // A successful lookup is cached and returned before any superclass is visited.
            methodCache[key] = method
            return method
        }
        clz = clz.superclass // 移动到父类继续查找
    }

    // 如果所有尝试都失败，则遍历当前类及其超类来查找方法
    clz = clazz
    // The second pass matches by name and by arity against the actual params rather than
    // paramTypes. A call that passes paramTypes but no params can therefore reach only
    // zero-argument methods here. Example: invokeMethod("setCount", 5) on a class declaring
    // setCount(int) fails every exact lookup, then matches here because int accepts Integer.
    while (clz != null) {
        val key = computeCacheKey(clz, name, paramTypes)
        // Declared methods come first, so this class's own methods, private ones included, are
        // checked before inherited public ones.
        val methods = clz.declaredMethods + clz.methods // 获取当前类的所有方法
        for (method in methods) {
            if (name == method.name) { // 匹配方法名
                val parameterTypes = method.parameterTypes
                if (parameterTypes.size == params.size) { // 检查参数数量
                    // 参数类型匹配检查: every argument must fit its parameter
                    val matches = parameterTypes.indices.all { i ->
                        val parameterType = parameterTypes[i]
                        val argType = params[i].javaClass
                        parameterType.accepts(argType)
                    }
                    if (matches) {
                        if (!method.isAccessible) {
                            method.isAccessible = true // 设置为可访问
                        }
                        // The method is stored under the key built from paramTypes, so repeating
                        // the same call hits the cache and passes the accepts recheck.
                        methodCache[key] = method
                        return method
                    }
                }
            }
        }
        clz = clz.superclass
    }
    // 抛出异常，表示在类及其所有超类中未找到方法
    throw NoSuchMethodException("Method $name not found in $clazz and super class")
}
