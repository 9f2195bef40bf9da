/*
 * Forces a fixed rotation through injected callbacks and persists a snapshot so restore can undo
 * it; repeated landscape calls keep the first original.
 */
package co.pelrivia.companion

import android.view.Surface

class RotationLease(private val read: () -> RotationValues, private val write: (RotationValues) -> Unit, private val load: () -> RotationSnapshot?, private val save: (RotationSnapshot?) -> Unit) {
    fun landscape(rotation: Int) {
        require(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
        val snapshot = load()
        val original = snapshot?.original ?: read()
        // auto = 0 turns auto-rotation off so the fixed rotation applies
        val applied = RotationSnapshot(original, RotationValues(0, rotation), false)
        // Saved as uncommitted before writing, so an interrupted write still makes restore put
        // back the original.
        save(applied)
        try {
            write(applied.applied)
            save(applied.copy(committed = true))
        } catch (error: Exception) {
            runCatching { write(original); save(null) }
            throw error
        }
    }
    fun restore() {
        val snapshot = load() ?: return
        // A committed change is undone only while the current values still match those applied.
        if (!snapshot.committed || read() == snapshot.applied) write(snapshot.original)
        save(null)
    }
}
