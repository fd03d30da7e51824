package vn.garrifen.core_service

/** Runs the actions registered for config keys once for each change that names their keys. */
object ConfigReapply {
    private val actions = LinkedHashMap<List<String>, () -> Unit>()

    @Synchronized
    fun register(keys: List<String>, action: () -> Unit) {
        actions[keys] = action
    }

    fun register(key: String, action: () -> Unit) = register(listOf(key), action)

    /** Each action runs at most once, however many of its keys changed. */
    fun applyOnce(keys: List<String>) {
        val due = synchronized(this) { actions.filterKeys { registered -> registered.any { it in keys } }.values.toList() }
        due.forEach { it() }
    }
}
