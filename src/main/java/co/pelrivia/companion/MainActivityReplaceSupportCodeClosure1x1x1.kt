package co.pelrivia.companion

internal class MainActivityReplaceSupportCodeClosure1x1x1 : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = !value
}
