package debug

/** The app's one debug flag; [tf.LogConfig.enabled] reads it too. */
object DebugFlags {
    const val ENABLED = false

    val enabled: Boolean
        get() = ENABLED
}
