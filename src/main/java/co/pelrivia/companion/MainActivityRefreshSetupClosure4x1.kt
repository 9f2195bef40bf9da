package co.pelrivia.companion

import androidx.activity.result.ActivityResultLauncher

internal class MainActivityRefreshSetupClosure4x1(
    private val launcher: ActivityResultLauncher<String>,
) : (String) -> Unit {
    override fun invoke(permission: String) {
        launcher.launch(permission)
    }
}
