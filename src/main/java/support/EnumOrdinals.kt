package support

/** Enum-like int codes are 1-based; their ordinals are 0-based. */
object EnumOrdinals {
    @JvmStatic
    fun ordinalOf(code: Int): Int = code - 1

    @JvmStatic
    fun ordinal(code: Int): Int = ordinalOf(code)
}
