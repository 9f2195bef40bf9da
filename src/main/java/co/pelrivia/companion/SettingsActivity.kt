/*
 * Builds the settings screen as stacked rows inside per-section containers. onCreate binds views
 * and the settings that never change once; onResume rebuilds every dynamic section by clearing its
 * container and adding rows again through row, so changes made elsewhere show up on return.
 * Examples are the language picker, the test screen and a capture that ended. The app-lock switch
 * always shows the stored state, and turning it on waits for a successful AppLock prompt. Signing
 * out ends an active capture before the Firebase session is dropped.
 */
package co.pelrivia.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.auth.FirebaseAuth

class SettingsActivity : LockedActivity() {
    /**
     * Bound in onCreate, which runs before onResume's render calls read them; reading any of these
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var root: View
    private lateinit var accountContainer: LinearLayout
    private lateinit var languageContainer: LinearLayout
    private lateinit var sessionSettingsContainer: LinearLayout
    private lateinit var trustedContainer: LinearLayout
    private lateinit var historyContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        root = findViewById(R.id.settingsRoot)
        accountContainer = findViewById(R.id.accountContainer)
        languageContainer = findViewById(R.id.languageContainer)
        sessionSettingsContainer = findViewById(R.id.sessionSettingsContainer)
        trustedContainer = findViewById(R.id.trustedContainer)
        historyContainer = findViewById(R.id.historyContainer)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        val keepScreenOn = findViewById<SwitchMaterial>(R.id.keepScreenOnSwitch)
        // The stored value is applied before the listener is attached, so setting the initial
        // state writes nothing back to AppPrefs.
        keepScreenOn.isChecked = AppPrefs.keepScreenOn(this)
        keepScreenOn.setOnCheckedChangeListener { _, checked -> AppPrefs.setKeepScreenOn(this, checked) }

        // getPackageInfo can throw and versionName can be null; either case falls back to "?"
        // instead of failing the screen.
        val version = runCatching { @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "?"
        findViewById<TextView>(R.id.versionText).text = getString(R.string.settings_version, version)
    }

    /**
     * Every section is re-rendered on each resume. renderAccount's finish() does not return from
     * this method, so the later render calls still run after a redirect to login.
     */
    override fun onResume() {
        super.onResume()
        renderAppLock()
        renderAccount()
        renderLanguage()
        renderSessionSettings()
        renderTrusted()
        renderHistory()
    }

    /**
     * Appends one inflated row to container, with a divider before it when the container already
     * has children. A button appears only when both action and onAction are given; otherwise the
     * button is left as inflated.
     */
    private fun row(container: LinearLayout, title: CharSequence, subtitle: CharSequence?, action: String? = null, onAction: (() -> Unit)? = null) {
        if (container.childCount > 0) {
            container.addView(View(this).apply {
                // The divider is one dp rounded down to whole pixels, with a floor of 1. For
                // example, density 2.75 gives 2 px and density 0.75 gives 0, which becomes 1.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.density.toInt().coerceAtLeast(1))
                setBackgroundResource(R.color.c_border)
            })
        }
        val row = LayoutInflater.from(this).inflate(R.layout.item_settings_row, container, false)
        row.findViewById<TextView>(R.id.rowTitle).text = title
        row.findViewById<TextView>(R.id.rowSubtitle).apply {
            text = subtitle
            // A null or blank subtitle hides the view, so the row is not left with an empty second
            // line.
            visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        if (action != null && onAction != null) {
            row.findViewById<MaterialButton>(R.id.rowButton).apply {
                visibility = View.VISIBLE
                text = action
                // Including the row title lets screen readers tell apart identical buttons, such
                // as several "Forget" buttons in the trusted list.
                contentDescription = getString(R.string.row_action_description, action, title)
                setOnClickListener { onAction() }
            }
        }
        container.addView(row)
    }

    internal fun renderAppLock() {
        val toggle = findViewById<SwitchMaterial>(R.id.appLockSwitch)
        val detail = findViewById<TextView>(R.id.appLockDetail)
        val available = AppLock.isAvailable(this)
        // Listener off while we set state — we drive the switch by its
        // *real* state, confirmed or denied.
        toggle.setOnCheckedChangeListener(null)
        // When the lock is unavailable, the switch is disabled and shown off whatever the stored
        // preference says.
        toggle.isEnabled = available
        toggle.isChecked = available && AppLock.isEnabled(this)
        detail.setText(
            if (available) R.string.settings_app_lock_body else R.string.settings_app_lock_unavailable
        )
        toggle.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // Re-arm only after the owner proves it's them; until
                // then the switch stays off.
                toggle.isChecked = false
                // The outcome is handled by the two callback objects, which receive this activity.
                // The switch stays off here until one of them acts.
                AppLock.prompt(
                    this,
                    getString(R.string.lock_confirm_title),
                    getString(R.string.lock_confirm_subtitle),
                    onSuccess = SettingsActivityLockTurnedOn(this),
                    onError = SettingsActivityLockTurnOnFailed(this),
                )
            } else {
                // This branch also runs when the enabling branch above sets the switch back to
                // false, because the listener is still attached. The stored flag is therefore
                // cleared before the prompt even appears.
                AppPrefs.setAppLock(this, false)
            }
        }
    }

    private fun renderLanguage() {
        languageContainer.removeAllViews()
        // A null value means no explicit choice, so the device language is in effect.
        val chosen = AppLanguage.chosen(this)
        row(
            languageContainer,
            title = if (chosen == null) getString(R.string.language_device)
            else AppLanguage.nativeName(chosen),
            // Only say which language is actually running when that's
            // non-obvious (i.e. the picker is on Device default) — a
            // row already titled "English" shouldn't repeat itself.
            subtitle = if (chosen == null) AppLanguage.nativeName(AppLanguage.current(this)) else null,
            action = getString(R.string.action_change),
        ) { AppLanguage.showPicker(this) }
    }

    private fun renderAccount() {
        accountContainer.removeAllViews()
        val user = FirebaseAuth.getInstance().currentUser
        // Without a signed-in Firebase user the screen is not shown: it opens login and closes
        // itself.
        if (user == null) {
            LoginActivity.open(this)
            finish()
            return
        }
        row(
            accountContainer,
            title = getString(R.string.account_linked),
            subtitle = user.email?.takeIf(String::isNotBlank) ?: user.displayName?.takeIf(String::isNotBlank) ?: getString(R.string.account_linked_generic),
            action = getString(R.string.action_sign_out),
            onAction = ::confirmSignOut,
        )
    }

    private fun renderSessionSettings() {
        sessionSettingsContainer.removeAllViews()
        row(sessionSettingsContainer,
            getString(R.string.desktop_orientation_title),
            getString(R.string.desktop_orientation_body),
            getString(R.string.action_review),
        ) {
            // The dialog explains the reason before leaving the app. The system screen only opens
            // when the user taps the positive button.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.desktop_orientation_title)
                .setMessage(R.string.desktop_orientation_disclosure)
                .setPositiveButton(R.string.action_open_settings) { _, _ ->
                    val started = runCatching {
                        // The intent is scoped to this package. If no activity can handle it,
                        // runCatching captures the failure and the user gets a snackbar instead of
                        // a crash.
                        startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
                    }
                    if (started.isFailure) {
                        snackbar(getString(R.string.desktop_orientation_unavailable))
                    }
                }
                .setNegativeButton(R.string.action_close, null).show()
        }
        row(sessionSettingsContainer,
            getString(R.string.test_title),
            getString(R.string.settings_test_body),
            getString(R.string.action_open),
        ) { startActivity(Intent(this, TestControlActivity::class.java)) }
        row(sessionSettingsContainer,
            getString(R.string.settings_input_control),
            getString(R.string.settings_input_control_body),
            getString(R.string.action_review),
        ) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.disclosure_title)
                .setMessage(R.string.disclosure_body)
                .setPositiveButton(R.string.action_open_settings) { _, _ ->
                    AppPrefs.setAccessibilityConsent(this, true)
                    // Consent is recorded as soon as the user taps through, before the system
                    // screen opens. It does not depend on whether the service is then enabled
                    // there.
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }
                .setNegativeButton(R.string.action_close, null).show()
        }
        // This row has no action and only gives information.
        row(sessionSettingsContainer,
            getString(R.string.settings_tile),
            getString(R.string.settings_tile_body),
        )
    }

    private fun renderTrusted() {
        trustedContainer.removeAllViews()
        val computers = TrustedComputers.all(this)
        if (computers.isEmpty()) {
            row(trustedContainer, getString(R.string.trusted_empty), getString(R.string.trusted_empty_body))
            return
        }
        // Entries with a public key show only the first 12 characters of the address with
        // trusted_detail. Entries without a key show the full address with the legacy string.
        computers.forEach { computer ->
            row(
                trustedContainer,
                computer.name,
                getString(
                    if (computer.publicKey != null) R.string.trusted_detail else R.string.trusted_legacy_detail,
                    if (computer.publicKey != null) computer.address.take(12) else computer.address,
                    relative(computer.addedAt)
                ),
                getString(R.string.action_forget),
            ) {
                TrustedComputers.remove(this, computer)
                // The list is rebuilt after removal, so forgetting the last computer swaps in the
                // empty-state row.
                renderTrusted()
                snackbar(getString(R.string.trusted_forgotten, computer.name))
            }
        }
    }

    private fun renderHistory() {
        historyContainer.removeAllViews()
        val sessions = SessionHistory.all(this)
        if (sessions.isEmpty()) {
            row(historyContainer, getString(R.string.history_empty), getString(R.string.history_empty_body))
            return
        }
        // A CaptureState filled only with transport and peerName is built just to reuse
        // SessionText's peer label for past sessions.
        sessions.forEach { record ->
            row(
                historyContainer,
                SessionText.peer(this, CaptureState(transport = record.transport, peerName = record.peerName)),
                getString(
                    R.string.history_detail,
                    relative(record.startedAt),
                    SupportFormat.formatDuration(record.durationMs),
                    resources.getQuantityString(R.plurals.history_inputs, record.remoteInputs, record.remoteInputs),
                ),
            )
        }
        // The clear row is appended after the records and only when there is at least one.
        // Clearing re-renders into the empty state.
        row(historyContainer, getString(R.string.history_stored_locally), null, getString(R.string.action_clear)) {
            SessionHistory.clear(this)
            renderHistory()
        }
    }

    private fun confirmSignOut() {
        // This snapshot only picks the dialog message. The positive button reads the state again,
        // because capture may start or end while the dialog is open.
        val sharing = CaptureStatus.state.value.sharing
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.sign_out_title)
            .setMessage(if (sharing) R.string.sign_out_body_sharing else R.string.sign_out_body)
            .setPositiveButton(R.string.action_sign_out) { _, _ ->
                if (CaptureStatus.state.value.sharing) {
                    // Runs only if sharing is still active at confirmation. It requests the end
                    // with SIGNED_OUT, stops the service and marks the stage IDLE before Firebase
                    // sign-out.
                    CaptureStatus.requestEnd(EndReason.SIGNED_OUT)
                    stopService(Intent(this, CaptureService::class.java))
                    CaptureStatus.update(CaptureStage.IDLE)
                }
                FirebaseAuth.getInstance().signOut()
                LoginActivity.open(this, fromSignOut = true)
                finish()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * The minimum resolution is one minute, so times less than a minute apart are never reported
     * in seconds.
     */
    private fun relative(time: Long): CharSequence = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)

    /**
     * Anchored to the settings root so it works from any section and from the internal callers.
     */
    internal fun snackbar(text: String) = Snackbar.make(root, text, Snackbar.LENGTH_LONG).show()
}
