package co.pelrivia.companion

import android.text.TextUtils

internal class MainActivityAsSequenceClosure(
    private val splitter: TextUtils.SimpleStringSplitter,
) : suspend (SequenceScope<String>) -> Unit {
    // SequenceScope only lets a suspend lambda with it as receiver call yield
    private val drain: suspend SequenceScope<String>.() -> Unit = {
        while (splitter.hasNext()) yield(splitter.next())
    }

    override suspend fun invoke(scope: SequenceScope<String>) {
        drain(scope)
    }
}
