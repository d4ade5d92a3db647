package app.download

/**
 * Wraps a value handed to observers once: getContentIfNotHandled returns it on the first call
 * and null afterwards.
 */
class Event<out T>(private val content: T) {

    /**
     * Set only by getContentIfNotHandled; reading it does not use up the value.
     */
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) {
            return null
        }
        hasBeenHandled = true
        return content
    }
}
