/*
 * Maps each of the eight primitive classes to its boxed class, for example Int::class.java (int)
 * to java.lang.Integer.
 */
package minigame.device

class PrimitiveWrapperMap: () -> Map<Class<*>, Class<*>> {
    override fun invoke(): Map<Class<*>, Class<*>> {
        // LinkedHashMap keeps insertion order, so iteration runs Boolean, Byte, Char, Short, Int,
        // Long, Double, Float.
        val m = LinkedHashMap<Class<*>, Class<*>>()

        // Each primitive maps to its boxed class
        m.put(Boolean::class.java, Boolean::class.javaObjectType)
        m.put(Byte::class.java, Byte::class.javaObjectType)
        m.put(Char::class.java, Char::class.javaObjectType)
        m.put(Short::class.java, Short::class.javaObjectType)
        m.put(Int::class.java, Int::class.javaObjectType)
        m.put(Long::class.java, Long::class.javaObjectType)
        m.put(Double::class.java, Double::class.javaObjectType)
        m.put(Float::class.java, Float::class.javaObjectType)

        // A fresh map is built on every call.
        return m
    }
}
