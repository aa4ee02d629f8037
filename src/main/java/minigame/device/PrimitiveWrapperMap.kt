package minigame.device

class PrimitiveWrapperMap: () -> Map<Class<*>, Class<*>> {
    override fun invoke(): Map<Class<*>, Class<*>> {
        // LinkedHashMap keeps insertion order, so iteration follows the puts below.
        val m = LinkedHashMap<Class<*>, Class<*>>()

        // Only char and int map to their boxed classes; the other primitives map to themselves
        m.put(Boolean::class.java, Boolean::class.java)
        m.put(Byte::class.java, Byte::class.java)
        m.put(Char::class.java, Char::class.javaObjectType)
        m.put(Short::class.java, Short::class.java)
        // Int::class.java is the primitive int, and javaObjectType gives java.lang.Integer.
        m.put(Int::class.java, Int::class.javaObjectType)
        m.put(Long::class.java, Long::class.java)
        m.put(Double::class.java, Double::class.java)
        m.put(Float::class.java, Float::class.java)

        return m
    }
}
