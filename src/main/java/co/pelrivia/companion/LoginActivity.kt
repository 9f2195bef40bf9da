package co.pelrivia.companion

import android.Manifest
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Signs this phone in with a device link: by scanning its QR (LinkLoginTask) or by typing its
 * code (LinkLoginCodeTask). After success it offers the app lock, then opens MainActivity.
 */
class LoginActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_FROM_SIGN_OUT = "fromSignOut"

        fun open(context: Context, autoStart: Boolean = false, newTask: Boolean = false,
                 fromSignOut: Boolean = false, clearTask: Boolean = false) {
            val intent = Intent(context, LoginActivity::class.java)
                .putExtra(MainActivity.EXTRA_AUTO_START, autoStart)
                .putExtra(EXTRA_FROM_SIGN_OUT, fromSignOut)
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

    private lateinit var form: View
    private lateinit var progress: View
    private lateinit var status: View
    private lateinit var success: View
    /** Whether the link being claimed was typed as a code (else scanned as a QR). */
    private var typedCode = false

    /** A granted camera opens the scanner; a denial offers the app settings. */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startScanner() else showCameraDenied()
    }

    /** The scanner (zxing-android-embedded) decodes the camera's frames and hands back the QR's text. */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { onScanned(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        form = findViewById(R.id.loginForm)
        progress = findViewById(R.id.loginProgress)
        status = findViewById(R.id.loginStatus)
        success = findViewById(R.id.loginSuccess)
        findViewById<TextView>(R.id.loginDeviceName).text = DeviceInfo.name(this)
        findViewById<View>(R.id.loginSignedOutNote).visibility =
            if (intent.getBooleanExtra(EXTRA_FROM_SIGN_OUT, false)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.loginOffline).visibility = if (DeviceInfo.isOnline(this)) View.GONE else View.VISIBLE
        findViewById<View>(R.id.loginLanguageButton).setOnClickListener { AppLanguage.showPicker(this) }
        val tips = findViewById<TextView>(R.id.loginHelpTips)
        val toggle = findViewById<TextView>(R.id.loginHelpToggle)
        toggle.setOnClickListener {
            val show = tips.visibility != View.VISIBLE
            tips.visibility = if (show) View.VISIBLE else View.GONE
            toggle.setText(if (show) R.string.login_help_hide else R.string.login_help_toggle)
        }
        findViewById<View>(R.id.loginScanButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startScanner()
            else cameraPermission.launch(Manifest.permission.CAMERA)
        }
        findViewById<View>(R.id.tvCodeButton).setOnClickListener {
            val code = findViewById<EditText>(R.id.tvCodeInput).text.toString()
            busy(typed = true)
            lifecycleScope.launch { LinkLoginCodeTask(code, this@LoginActivity).run() }
        }
        findViewById<View>(R.id.loginStatusAction).setOnClickListener { status.visibility = View.GONE; form.visibility = View.VISIBLE }
        if (FirebaseAuth.getInstance().currentUser != null) showSuccess()
    }

    /** The scanner's result: the contents of a device-login QR. */
    fun onScanned(contents: String) {
        busy(typed = false)
        lifecycleScope.launch { LinkLoginTask(contents, this@LoginActivity).run() }
    }

    private fun startScanner() {
        try {
            scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(getString(R.string.login_scan_prompt)).setBeepEnabled(false).setOrientationLocked(false))
        } catch (_: ActivityNotFoundException) {
            showProblem(R.string.login_err_generic_title, getString(R.string.login_err_scanner_body))
        }
    }

    private fun showCameraDenied() {
        showProblem(R.string.login_err_camera_title, getString(R.string.login_err_camera_body))
        Snackbar.make(form, R.string.login_err_camera_body, Snackbar.LENGTH_LONG)
            .setAction(R.string.action_open_settings) { ScannerSettingsAction(this).invoke() }.show()
    }

    /** The wait while a link is claimed: a typed code is checked, a scanned QR verified. */
    private fun busy(typed: Boolean) {
        typedCode = typed
        form.visibility = View.GONE
        progress.visibility = View.VISIBLE
        status.visibility = View.VISIBLE
        findViewById<View>(R.id.loginErrorIcon).visibility = View.GONE
        findViewById<View>(R.id.loginStatusAction).visibility = View.GONE
        findViewById<TextView>(R.id.loginStatusTitle).setText(R.string.login_checking_title)
        findViewById<TextView>(R.id.loginStatusText).setText(if (typed) R.string.login_checking_body else R.string.login_verifying)
    }

    /** The problem card: the title of the failure's kind, and its own text where it has one. */
    fun showLinkProblem(error: Throwable?) = runOnUiThread {
        if (isDestroyed) return@runOnUiThread
        val network = error is IOException || error is FirebaseNetworkException
        val (title, text) = when {
            network && !DeviceInfo.isOnline(this) -> R.string.login_err_offline_title to R.string.login_err_offline_body
            network -> R.string.login_err_network_title to null
            error is LinkExpiredException -> R.string.login_err_expired_title to null
            typedCode && (error is NotPelriviaQrException || error is SupportServiceException) ->
                R.string.login_err_code_title to R.string.login_err_code_body
            error is NotPelriviaQrException -> R.string.login_err_not_pelrivia_title to null
            error is FirebaseTooManyRequestsException -> R.string.login_err_too_many_title to null
            else -> R.string.login_err_generic_title to null
        }
        showProblem(title, text?.let(::getString) ?: FriendlyErrors.describe(this, error))
    }

    private fun showProblem(title: Int, text: String) {
        progress.visibility = View.GONE
        form.visibility = View.GONE
        status.visibility = View.VISIBLE
        findViewById<View>(R.id.loginErrorIcon).visibility = View.VISIBLE
        findViewById<View>(R.id.loginStatusAction).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loginStatusTitle).setText(title)
        findViewById<TextView>(R.id.loginStatusText).text = text
    }

    fun showSuccess() {
        progress.visibility = View.GONE
        form.visibility = View.GONE
        status.visibility = View.GONE
        success.visibility = View.VISIBLE
        val user = FirebaseAuth.getInstance().currentUser
        findViewById<TextView>(R.id.loginSuccessAccount).text = user?.email?.let { getString(R.string.login_success_account, it) }
            ?: getString(R.string.login_success_generic)
        val offer = findViewById<View>(R.id.loginLockOffer)
        if (AppLock.isAvailable(this) && !AppLock.isEnabled(this)) {
            offer.visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginLockTitle).setText(
                if (AppLock.hasBiometrics(this)) R.string.lock_offer_title_biometric else R.string.lock_offer_title_screen_lock)
            findViewById<View>(R.id.loginSuccessOpening).visibility = View.GONE
            findViewById<View>(R.id.loginLockLater).setOnClickListener { openHome() }
            findViewById<View>(R.id.loginLockOn).setOnClickListener {
                AppLock.prompt(this, getString(R.string.lock_confirm_title), getString(R.string.lock_confirm_subtitle),
                    onSuccess = { AppPrefs.setAppLock(this, true); AppLock.markUnlocked(); openHome() },
                    onError = TurnOnLockCallback(findViewById(R.id.loginLockStatus)))
            }
        } else {
            offer.visibility = View.GONE
            openHome()
        }
    }

    private fun openHome() {
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_AUTO_START, intent.getBooleanExtra(MainActivity.EXTRA_AUTO_START, false)))
        finish()
    }

    fun openAppSettings() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }
}
