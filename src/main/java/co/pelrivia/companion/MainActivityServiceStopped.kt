/*
 * Negates its Boolean argument as a suspend function object, without ever actually suspending.
 */
package co.pelrivia.companion

internal class MainActivityServiceStopped : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = !value
}
