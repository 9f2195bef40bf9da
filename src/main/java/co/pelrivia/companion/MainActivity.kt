/*
 * Runs the companion's home and session screen: it walks the person through setup permissions,
 * finds desktops on the local network, and starts a local, remote-support or camera share. Every
 * share follows the same path: ask for screen-capture consent where the share needs it, then start
 * CaptureService with extras that describe the target. Shared state lives in CaptureStatus. Its
 * state, end-notice and approval flows are collected while the activity is started and feed
 * render, renderEndNotice and renderApproval. Remote sessions come from RemoteSupportApi and are
 * saved through SupportSessionStore so they can be shown again after recreation; they are revoked
 * whenever sharing stops or a newer request replaces them.
 */
package co.pelrivia.companion

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every automatic start is held back while AppLock.needsUnlock reports true. That covers the
 * auto-start extra, local-network requests, the call screen and the playback consent dialog.
 */
class MainActivity : LockedActivity() {
    companion object {
        /**
         * Extra on the clip description that marks copied text as sensitive, so the system
         * clipboard preview can hide it. copyToClipboard sets it on every copy.
         */
        private const val CLIP_SENSITIVE = "android.content.extra.IS_SENSITIVE"
        /**
         * Boolean launch extra that asks for a local share on start. maybeAutoStart removes it
         * after reading it, and onCreate passes it on to the login screen when nobody is signed
         * in.
         */
        const val EXTRA_AUTO_START = "pelrivia_auto_start"
    }
    /**
     * Bound in bindViews. Every view field below is lateinit, so none may be touched before
     * setContentView and bindViews have run in onCreate.
     */
    private lateinit var root: View
    private lateinit var homeContainer: LinearLayout
    private lateinit var sessionContainer: LinearLayout
    private lateinit var setupCard: MaterialCardView
    private lateinit var setupTitle: TextView
    private lateinit var setupList: LinearLayout
    private lateinit var errorCard: MaterialCardView
    private lateinit var errorMessage: TextView
    private lateinit var errorRetryButton: MaterialButton
    private lateinit var usbStatusText: TextView
    private lateinit var wifiNetworkName: TextView
    private lateinit var lanDiscoveryStatus: TextView
    private lateinit var refreshLanButton: ImageButton
    private lateinit var nearbyPermissionButton: MaterialButton
    private lateinit var lanDesktopList: LinearLayout
    private lateinit var remoteSupportButton: MaterialButton
    private lateinit var shareFrontCameraButton: MaterialButton
    private lateinit var shareRearCameraButton: MaterialButton
    private lateinit var sessionBanner: MaterialCardView
    private lateinit var statusDot: View
    private lateinit var sessionTitle: TextView
    private lateinit var sessionSubtitle: TextView
    private lateinit var sessionTimer: TextView
    private lateinit var supportInvitationCard: MaterialCardView
    private lateinit var supportCardTitle: TextView
    private lateinit var supportCardHint: TextView
    private lateinit var supportQrCode: ImageView
    private lateinit var supportIdLabel: TextView
    private lateinit var supportIdText: TextView
    private lateinit var supportPasswordLabel: TextView
    private lateinit var supportPasswordText: TextView
    private lateinit var supportExpiryText: TextView
    private lateinit var invitationActions: LinearLayout
    private lateinit var copyInvitationButton: MaterialButton
    private lateinit var newCodeButton: MaterialButton
    private lateinit var qrToggleButton: MaterialButton
    private lateinit var viewRowTitle: TextView
    private lateinit var screenStateText: TextView
    private lateinit var hideScreenButton: MaterialButton
    // Rows of the permission card; each divider follows its row's visibility.
    private lateinit var controlRow: View
    private lateinit var controlDivider: View
    private lateinit var controlStateText: TextView
    private lateinit var pauseControlButton: MaterialButton
    private lateinit var micRow: View
    private lateinit var micDivider: View
    private lateinit var micStateText: TextView
    private lateinit var muteMicButton: MaterialButton
    private lateinit var deviceInfoRow: View
    private lateinit var deviceInfoDivider: View
    private lateinit var deviceInfoText: TextView
    private lateinit var rotateRow: View
    private lateinit var rotateDivider: View
    private lateinit var mobileDataNote: TextView
    private lateinit var endedCard: View
    private lateinit var endedMessage: TextView
    private lateinit var sessionLimitText: TextView

    /**
     * Both are created in onCreate after the views are bound. Their callbacks hop to the UI thread
     * before touching views. startLanServices starts them and onPause stops them.
     */
    private lateinit var lanDiscovery: LanDesktopDiscovery
    private lateinit var lanAnnouncer: LanCompanionAnnouncer
    /**
     * Desktop chosen for the current local share. startCaptureService reads it to add the lan
     * extras, and it is cleared once the projection result arrives or sharing stops.
     */
    private var selectedLanDesktop: LanDesktop? = null
    /**
     * Sent to the service as the lanTrusted extra, together with the fields of the chosen desktop.
     */
    private var selectedLanTrusted = false

    /**
     * Repeats the last start attempt (local, remote or camera) with the same arguments. The error
     * card's retry button is shown only while this is set, and dismissing the error clears it.
     */
    private var retryAction: (() -> Unit)? = null
    /**
     * Camera source waiting on the camera permission prompt. The permission callback consumes it
     * once and starts the camera share only if the permission was granted.
     */
    private var pendingCameraSource: CaptureSource? = null
    /**
     * Generation counter for createRemoteSession. Each request captures the incremented value, and
     * endSession bumps it as well, so a response whose captured value no longer matches is treated
     * as stale and revoked.
     */
    private var createFlow = 0

    override val returnsHomeWhenSessionEnds: Boolean = false
    /**
     * Whether the QR image is shown. renderInvitationForState resets it on each change of the
     * connected flag (expanded while waiting, collapsed once connected), and the toggle button
     * flips it in between.
     */
    private var qrExpanded = true
    /** While sharing, back asks whether to keep or end the session. */
    private val sessionBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = confirmLeaveSession()
    }
    /** Last connected state rendered into the invitation card, so the QR
     *  collapses when a viewer connects and expands when it disconnects. */
    private var lastInvitationConnected: Boolean? = null

    /**
     * Main-thread handler that drives tick. onResume posts the runnable and onPause removes it, so
     * the clocks update only while the screen is resumed.
     */
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * The approval dialog on screen and the request id it belongs to; -1 is the value used while
     * no dialog is shown.
     */
    private var approvalDialog: AlertDialog? = null
    private var approvalDialogId = -1
    /** Runs once the microphone permission prompt has been answered. */
    private var afterAudioPrompt: (() -> Unit)? = null
    /**
     * Sharing flag from the previous render. A change from true to false is what revokes the
     * remote session and drops the chosen desktop.
     */
    private var wasSharing = false
    /** Keeps the playback consent dialog from being raised twice. */
    private var playbackConsentVisible = false
    /** Updates the session clocks once a second while resumed. */
    private val tick = object: Runnable {
        override fun run() { renderClock(); ticker.postDelayed(this, 1_000) }
    }
    /** The voice call whose screen has already been opened. */
    private var shownVoiceId = ""
    /**
     * The remote-support or camera session currently offered, or null for local shares. It is
     * saved to SupportSessionStore when created and cleared by revokeRemoteSession.
     */
    private var remoteSession: RemoteSupportSession? = null
    /**
     * Camera used by the current remote session, or null for a screen session. It selects the
     * camera titles, hints and links, and hides the remote-control row.
     */
    private var remoteCameraSource: CaptureSource? = null
    /**
     * Link duration picked in the camera sheet, in minutes. It is 0 for screen sessions, and 0
     * means no endsAt limit is sent to the service.
     */
    private var cameraLinkMinutes = 0
    /**
     * Set when the auto-start extra arrived while the app lock was up. onResume starts the local
     * share once the lock no longer blocks.
     */
    private var pendingAutoStart = false

    /**
     * Result of the system screen-capture consent prompt, passed to onProjectionResult.
     */
    private val projectionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onProjectionResult(result.resultCode, result.data) }

    /**
     * Refreshes the setup card first, since the camera step may now be done, then resumes or
     * abandons the camera share that asked for the permission. A null source means the prompt came
     * from the setup card, so nothing else happens.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { allowed ->
        refreshSetup()
        val source = pendingCameraSource
        pendingCameraSource = null
        if (allowed && source != null) startCameraShare(source)
        else if (!allowed && source != null) {
            snackbar(getString(R.string.camera_permission_needed))
        }
    }

    /**
     * On a grant, discovery and announcing start at once rather than waiting for the next
     * onResume.
     */
    private val nearbyPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { allowed -> refreshSetup(); if (allowed) startLanServices() else renderNearbyPermissionNeeded() }

    /** Android 13+ only: the status notification needs this permission. */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refreshSetup() }

    /**
     * Runs the pending follow-up whatever the answer, so flows waiting on the microphone continue
     * even after a denial; follow-ups that need the permission check it themselves. It is cleared
     * before it runs, so it cannot fire twice.
     */
    private val audioPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        refreshSetup()
        val after = afterAudioPrompt
        afterAudioPrompt = null
        after?.invoke()
    }

    /**
     * Sends the person to login when they sign out while this screen is started. It is added in
     * onStart and removed in onStop.
     */
    private val authListener = FirebaseAuth.AuthStateListener { auth ->
        if (auth.currentUser == null && !isFinishing) leaveForLogin()
    }

    /** Tracks whether the device is plugged into USB, from battery broadcasts. */
    private val usbReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // EXTRA_PLUGGED is 0 when unplugged and otherwise names a plug type, so only a USB
            // plug counts; AC or wireless charging reads as not connected.
            usbPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ==
                BatteryManager.BATTERY_PLUGGED_USB
            renderUsb()
        }
    }
    /**
     * Changed only by usbReceiver. Battery-changed is a sticky broadcast, so registering in
     * onResume delivers the current value straight away.
     */
    private var usbPlugged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a signed-in user, login opens and this activity finishes before any view is
        // bound, so none of the setup below runs. Login receives the auto-start flag.
        if (FirebaseAuth.getInstance().currentUser == null) {
            LoginActivity.open(this, intent?.getBooleanExtra(EXTRA_AUTO_START, false) == true)
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        bindViews()
        findViewById<TextView>(R.id.deviceNameText).text = DeviceInfo.name(this)
        // The callback starts disabled. render enables it only while sharing, so back closes the
        // home screen normally.
        onBackPressedDispatcher.addCallback(this, sessionBackCallback)
        lanDiscovery = LanDesktopDiscovery(this) { desktops ->
            runOnUiThread { renderLanDesktops(desktops) }
        }
        // Handles a desktop that asked this phone to share. A non-zero resumeOwner goes straight
        // to CaptureService as a trusted reconnect, with no projection prompt here. Otherwise a
        // new local share starts, unless one is already running or the app is locked.
        lanAnnouncer = LanCompanionAnnouncer(this) { desktop ->
            runOnUiThread {
                if (desktop.resumeOwner != 0) {
                    // A trusted desktop asking to resume an earlier session.
                    startService(Intent(this, CaptureService::class.java)
                        .setAction(CaptureService.ACTION_TRUSTED_RECONNECT)
                        .putExtra("resumeOwner", desktop.resumeOwner)
                        .putExtra("verifiedKey", desktop.verifiedKey)
                        .putExtra("lanHost", desktop.host.hostAddress)
                        .putExtra("lanPort", desktop.port)
                        .putExtra("lanToken", desktop.token)
                        .putExtra("lanName", desktop.name)
                        .putExtra("lanRequestId", desktop.requestId))
                    return@runOnUiThread
                }
                if (!CaptureStatus.state.value.sharing && !AppLock.needsUnlock(this)) {
                    startLocalShare(desktop, trusted = true)
                }
            }
        }
        wireButtons()

        // A persisted session is shown again while the share is still running.
        val saved = SupportSessionStore.load(this)
        // The saved session is shown again only while CaptureStatus is still past IDLE. The camera
        // source is reloaded as well, so the card keeps its camera wording.
        if (saved != null && CaptureStatus.state.value.stage != CaptureStage.IDLE) {
            remoteSession = saved
            remoteCameraSource = SupportSessionStore.loadCameraSource(this)
            showRemoteSession(saved)
        } else if (saved != null) {
            // The share already ended, so the saved session is dropped.
            SupportSessionStore.clear(this)
            // Revocation is best effort, because runCatching swallows any failure.
            lifecycleScope.launch { runCatching { RemoteSupportApi.revoke(saved) } }
        }

        // Collection restarts on every start and stops on every stop, so nothing is rendered while
        // the activity is in the background.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { CaptureStatus.state.collect { render(it) } }
                launch { CaptureStatus.endNotice.collect { renderEndNotice(it) } }
                launch { ConnectionApprovals.pending.collect { renderApproval(it) } }
            }
        }
        maybeAutoStart(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so the maybeAnswerVoice call in onResume also sees
        // the new extras.
        setIntent(intent)
        maybeAutoStart(intent)
        maybeAnswerVoice(intent)
    }

    override fun onStart() {
        super.onStart()
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
    }

    override fun onStop() {
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Setup, the Wi-Fi name and the LAN permission are checked again on every resume, because
        // the person may have changed them in system settings while away.
        refreshSetup()
        updateWifiName()
        startLanDiscoveryWhenPermitted()
        // Not exported, so other apps cannot deliver broadcasts to it; the system's battery
        // broadcasts still arrive.
        ContextCompat.registerReceiver(this, usbReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Draws the current state once directly, because permission-dependent rows such as the
        // microphone row can change without a new state emission.
        render(CaptureStatus.state.value)
        maybeAnswerVoice(intent)
        // Posted once per resume and removed in onPause, so only one tick loop is ever running.
        ticker.post(tick)
        // The flag is reset here so the message shows only once.
        if (AppLock.turnedOffBecauseUnavailable) {
            AppLock.turnedOffBecauseUnavailable = false
            snackbar(getString(R.string.lock_turned_off_unavailable))
        }
        // Finishes an auto-start that maybeAutoStart deferred, once the lock no longer blocks. It
        // is skipped if a share started in the meantime.
        if (pendingAutoStart && !AppLock.needsUnlock(this)) {
            pendingAutoStart = false
            if (!CaptureStatus.state.value.sharing) startLocalShare(null)
        }
    }

    override fun onPause() {
        ticker.removeCallbacks(tick)
        // runCatching absorbs the exception that unregisterReceiver throws for a receiver that is
        // not registered.
        runCatching { unregisterReceiver(usbReceiver) }
        // Discovery and announcing stop in the background. onResume restarts them while the nearby
        // permission is held.
        lanDiscovery.stop()
        lanAnnouncer.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Dismissing here keeps the approval dialog from outliving its window.
        approvalDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Looks up every view field once. This must run right after setContentView and before any
     * render.
     */
    private fun bindViews() {
        root = findViewById(R.id.root)
        homeContainer = findViewById(R.id.homeContainer)
        sessionContainer = findViewById(R.id.sessionContainer)
        setupCard = findViewById(R.id.setupCard)
        setupTitle = findViewById(R.id.setupTitle)
        setupList = findViewById(R.id.setupList)
        errorCard = findViewById(R.id.errorCard)
        errorMessage = findViewById(R.id.errorMessage)
        errorRetryButton = findViewById(R.id.errorRetryButton)
        usbStatusText = findViewById(R.id.usbStatusText)
        wifiNetworkName = findViewById(R.id.wifiNetworkName)
        lanDiscoveryStatus = findViewById(R.id.lanDiscoveryStatus)
        refreshLanButton = findViewById(R.id.refreshLanButton)
        nearbyPermissionButton = findViewById(R.id.nearbyPermissionButton)
        lanDesktopList = findViewById(R.id.lanDesktopList)
        remoteSupportButton = findViewById(R.id.remoteSupportButton)
        shareFrontCameraButton = findViewById(R.id.shareFrontCameraButton)
        shareRearCameraButton = findViewById(R.id.shareRearCameraButton)
        sessionBanner = findViewById(R.id.sessionBanner)
        statusDot = findViewById(R.id.statusDot)
        sessionTitle = findViewById(R.id.sessionTitle)
        sessionSubtitle = findViewById(R.id.sessionSubtitle)
        sessionTimer = findViewById(R.id.sessionTimer)
        supportInvitationCard = findViewById(R.id.supportInvitationCard)
        supportCardTitle = findViewById(R.id.supportCardTitle)
        supportCardHint = findViewById(R.id.supportCardHint)
        supportQrCode = findViewById(R.id.supportQrCode)
        supportIdLabel = findViewById(R.id.supportIdLabel)
        supportIdText = findViewById(R.id.supportIdText)
        supportPasswordLabel = findViewById(R.id.supportPasswordLabel)
        supportPasswordText = findViewById(R.id.supportPasswordText)
        supportExpiryText = findViewById(R.id.supportExpiryText)
        invitationActions = findViewById(R.id.invitationActions)
        copyInvitationButton = findViewById(R.id.copyInvitationButton)
        newCodeButton = findViewById(R.id.newCodeButton)
        qrToggleButton = findViewById(R.id.qrToggleButton)
        viewRowTitle = findViewById(R.id.viewRowTitle)
        screenStateText = findViewById(R.id.screenStateText)
        hideScreenButton = findViewById(R.id.hideScreenButton)
        controlRow = findViewById(R.id.controlRow)
        controlDivider = findViewById(R.id.controlDivider)
        controlStateText = findViewById(R.id.controlStateText)
        pauseControlButton = findViewById(R.id.pauseControlButton)
        micRow = findViewById(R.id.micRow)
        micDivider = findViewById(R.id.micDivider)
        micStateText = findViewById(R.id.micStateText)
        muteMicButton = findViewById(R.id.muteMicButton)
        deviceInfoRow = findViewById(R.id.deviceInfoRow)
        deviceInfoDivider = findViewById(R.id.deviceInfoDivider)
        deviceInfoText = findViewById(R.id.deviceInfoText)
        rotateRow = findViewById(R.id.rotateRow)
        rotateDivider = findViewById(R.id.rotateDivider)
        mobileDataNote = findViewById(R.id.mobileDataNote)
        endedCard = findViewById(R.id.endedCard)
        endedMessage = findViewById(R.id.endedMessage)
        sessionLimitText = findViewById(R.id.sessionLimitText)
    }

    /**
     * Wires the click handlers. State toggles go through CaptureStatus setters, while camera
     * effects and voice actions are sent to CaptureService as intents.
     */
    private fun wireButtons() {
        findViewById<View>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<View>(R.id.usbShareButton).setOnClickListener { startLocalShare(null) }
        refreshLanButton.setOnClickListener { refreshLan() }
        nearbyPermissionButton.setOnClickListener { requestNearbyPermission() }
        remoteSupportButton.setOnClickListener { startRemoteSupport() }
        shareFrontCameraButton.setOnClickListener { startCameraShare(CaptureSource.CAMERA_FRONT) }
        shareRearCameraButton.setOnClickListener { startCameraShare(CaptureSource.CAMERA_BACK) }
        // Clearing the retry and returning to IDLE hides the error card on the next render.
        findViewById<View>(R.id.errorDismissButton).setOnClickListener {
            retryAction = null
            CaptureStatus.update(CaptureStage.IDLE)
        }
        errorRetryButton.setOnClickListener {
            // The retry is captured before the state goes back to IDLE; the retried start then
            // posts STARTING itself.
            val retry = retryAction ?: return@setOnClickListener
            CaptureStatus.update(CaptureStage.IDLE)
            retry()
        }
        copyInvitationButton.setOnClickListener { copyInvitation() }
        findViewById<View>(R.id.shareInvitationButton).setOnClickListener { shareInvitation() }
        newCodeButton.setOnClickListener { replaceSupportCode() }
        // The connected flag has not changed, so renderInvitationForState keeps the flipped value
        // instead of resetting it.
        qrToggleButton.setOnClickListener { qrExpanded = !qrExpanded; renderInvitationForState(CaptureStatus.state.value.stage == CaptureStage.CONNECTED) }
        hideScreenButton.setOnClickListener { CaptureStatus.setScreenHidden(!CaptureStatus.state.value.screenHidden) }
        pauseControlButton.setOnClickListener { CaptureStatus.setControlPaused(!CaptureStatus.state.value.controlPaused) }
        findViewById<View>(R.id.rotateCameraButton).setOnClickListener { CaptureStatus.rotateCamera() }
        findViewById<View>(R.id.cameraNaturalButton).setOnClickListener { cameraEffect("none") }
        findViewById<View>(R.id.cameraMonoButton).setOnClickListener { cameraEffect("mono") }
        findViewById<View>(R.id.cameraFunButton).setOnClickListener { cameraEffect("fun") }
        muteMicButton.setOnClickListener { CaptureStatus.setMicMuted(!CaptureStatus.state.value.micMuted) }
        findViewById<View>(R.id.voiceCallStart).setOnClickListener {
            val state = CaptureStatus.state.value
            // A call that already exists opens its screen instead of starting another.
            if (state.voiceCallId.isNotBlank()) {
                startActivity(Intent(this, VoiceCallActivity::class.java)
                    .putExtra("voiceCallId", state.voiceCallId))
            } else {
                voiceAction("call")
            }
        }
        findViewById<View>(R.id.voiceCallAccept).setOnClickListener { voiceAction("accept") }
        findViewById<View>(R.id.voiceCallDecline).setOnClickListener { voiceAction("decline") }
        findViewById<View>(R.id.voiceCallEnd).setOnClickListener { voiceAction("hangup") }
        findViewById<View>(R.id.voiceCallMute).setOnClickListener { voiceAction("mute") }
        findViewById<View>(R.id.voiceCallSpeaker).setOnClickListener { voiceAction("speaker") }
        // Playback capture needs the microphone permission. Without it, the toggle is applied
        // after the prompt, and only if the permission was then granted.
        findViewById<View>(R.id.playbackAudioToggle).setOnClickListener {
            if (granted(Manifest.permission.RECORD_AUDIO)) {
                CaptureStatus.setPlaybackMuted(!CaptureStatus.state.value.playbackMuted)
            } else {
                afterAudioPrompt = {
                    if (granted(Manifest.permission.RECORD_AUDIO)) {
                        CaptureStatus.setPlaybackMuted(!CaptureStatus.state.value.playbackMuted)
                    }
                }
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        findViewById<View>(R.id.endSessionButton).setOnClickListener { endSession(EndReason.USER) }
        findViewById<View>(R.id.endedDismiss).setOnClickListener { CaptureStatus.clearEndNotice() }
    }

    /**
     * Effect names are sent as plain strings: none, mono or fun.
     */
    private fun cameraEffect(effect: String) =
        startService(Intent(this, CaptureService::class.java)
            .setAction(CaptureService.ACTION_CAMERA_EFFECT).putExtra("cameraEffect", effect))

    /**
     * Starting or accepting a call needs the microphone, so those two wait for the permission
     * prompt and are then sent whatever the answer. Hang up, decline, mute and speaker are sent at
     * once. The call id is read before the prompt, so the action refers to the call that was
     * current when tapped.
     */
    private fun voiceAction(action: String) {
        val id = CaptureStatus.state.value.voiceCallId
        if (action in listOf("call", "accept") && !granted(Manifest.permission.RECORD_AUDIO)) {
            afterAudioPrompt = { sendVoiceAction(action, id) }
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        sendVoiceAction(action, id)
    }

    /**
     * The id can be empty when starting a new call. The service receives it as the voiceCallId
     * extra either way.
     */
    internal fun sendVoiceAction(action: String, id: String?) {
        startService(Intent(this, CaptureService::class.java)
            .setAction(CaptureService.ACTION_VOICE)
            .putExtra("voiceAction", action)
            .putExtra("voiceCallId", id))
    }

    /**
     * Starts a local share when the launch intent asks for it. The extra is
     * consumed exactly once; behind the app lock the start waits for onResume.
     */
    private fun maybeAutoStart(launch: Intent?) {
        if (launch == null ||
            !launch.getBooleanExtra(EXTRA_AUTO_START, false)) return
        launch.removeExtra(EXTRA_AUTO_START)
        // When a share is already running, the request is dropped, not queued.
        if (CaptureStatus.state.value.sharing) return
        if (AppLock.needsUnlock(this)) pendingAutoStart = true
        else startLocalShare(null)
    }

    /**
     * Rebuilds the whole screen from one CaptureState, so it can be called at any time: from the
     * state collector, from onResume and from showRemoteSession. The home parts are drawn first,
     * and the session card is filled in only while sharing.
     */
    fun render(state: CaptureState) {
        renderVoice(state)
        val sharing = state.sharing
        // Back is intercepted only while sharing, so on the home screen it closes the activity
        // normally.
        sessionBackCallback.isEnabled = sharing
        // The end notice also depends on sharing, so it is redrawn with every state and not only
        // when its own flow emits.
        renderEndNotice(CaptureStatus.endNotice.value)
        if (wasSharing && !sharing) { revokeRemoteSession(); selectedLanDesktop = null }
        wasSharing = sharing
        homeContainer.visibility = if (sharing) View.GONE else View.VISIBLE
        sessionContainer.visibility = if (sharing) View.VISIBLE else View.GONE
        if (state.stage == CaptureStage.ERROR) {
            errorCard.visibility = View.VISIBLE
            errorMessage.text = state.message ?: getString(R.string.error_generic)
            errorRetryButton.visibility = if (retryAction == null) View.GONE else View.VISIBLE
        } else errorCard.visibility = View.GONE
        // The session card is hidden when not sharing, so its contents are left as they are.
        if (!sharing) return

        val connected = state.stage == CaptureStage.CONNECTED
        val remote = remoteSession != null
        sessionBanner.setCardBackgroundColor(ContextCompat.getColor(this,
            if (connected) R.color.c_success_bg else R.color.c_warn_bg))
        // mutate gives this view its own copy of the drawable, so the color change does not leak
        // into other views that share the same background.
        val dot = statusDot.background.mutate() as GradientDrawable
        dot.setColor(ContextCompat.getColor(this,
            if (connected) R.color.c_dot_live else R.color.c_dot_waiting))

        // The checks run in order: connected, then starting, then the kind of wait. A camera link
        // still waiting shows the waiting-for-viewer title, a screen session shows
        // waiting-for-agent, and a local share shows waiting-for-computer.
        sessionTitle.text = when {
            connected -> SessionText.sharingTitle(this, state)
            state.stage == CaptureStage.STARTING -> getString(R.string.session_title_starting)
            remote && remoteCameraSource != null -> getString(R.string.session_title_waiting_viewer)
            remote -> getString(R.string.session_title_waiting_agent)
            else -> getString(R.string.session_title_waiting_computer)
        }
        // While not connected, a status message from the service takes the place of the default
        // hints.
        sessionSubtitle.text = when {
            connected -> SessionText.peer(this, state)
            state.message != null -> state.message
            remote -> getString(R.string.session_hint_give_code)
            else -> getString(R.string.session_hint_open_desktop)
        }
        sessionTimer.visibility = if (connected) View.VISIBLE else View.GONE
        // endsAt is 0 when there is no time limit; any positive value shows the countdown line.
        sessionLimitText.visibility = if (state.endsAt > 0) View.VISIBLE else View.GONE
        supportInvitationCard.visibility = if (remoteSession == null) View.GONE else View.VISIBLE
        remoteSession?.let { renderInvitationForState(connected) }

        // SCREEN selects the screen wording; any camera source selects the camera wording.
        val screen = state.source == CaptureSource.SCREEN
        viewRowTitle.setText(if (screen) R.string.perm_view_screen else R.string.perm_view_camera)
        screenStateText.setText(if (state.screenHidden) R.string.perm_view_hidden
            else R.string.perm_view_live)
        hideScreenButton.setText(if (state.screenHidden) R.string.action_show_screen
            else R.string.action_hide_screen)
        // Remote control only applies to a screen share, never to a camera link.
        controlRow.visibility = if (screen && remoteCameraSource == null) View.VISIBLE else View.GONE
        controlDivider.visibility = controlRow.visibility
        // Order matters here. A control channel that is not ready reads as off even when paused,
        // and a pause over USB has its own text.
        controlStateText.setText(when {
            !state.controlReady -> R.string.perm_control_off
            state.controlPaused && state.transport == Transport.USB ->
                R.string.perm_control_paused_usb
            state.controlPaused -> R.string.perm_control_paused
            else -> R.string.perm_control_allowed
        })
        pauseControlButton.visibility = if (state.controlReady) View.VISIBLE else View.GONE
        pauseControlButton.setText(if (state.controlPaused) R.string.action_resume else R.string.action_pause)
        // The microphone row needs both an active WebRTC link and the permission. If either is
        // missing, the row and its divider are hidden.
        val mic = state.webRtcActive && granted(Manifest.permission.RECORD_AUDIO)
        micRow.visibility = if (mic) View.VISIBLE else View.GONE
        micDivider.visibility = micRow.visibility
        // The hidden-screen text takes precedence over the muted text.
        micStateText.setText(when {
            state.screenHidden -> R.string.perm_mic_hidden
            state.micMuted -> R.string.perm_mic_muted
            else -> R.string.perm_mic_on
        })
        muteMicButton.setText(if (state.micMuted) R.string.action_unmute else R.string.action_mute)
        // Device info and the mobile data note appear only for remote sessions or internet
        // transport; local USB and LAN shares leave them hidden.
        val deviceInfo = remoteSession != null || state.transport == Transport.INTERNET
        deviceInfoRow.visibility = if (deviceInfo) View.VISIBLE else View.GONE
        deviceInfoDivider.visibility = deviceInfoRow.visibility
        if (deviceInfo) deviceInfoText.text = deviceInfoSummary()
        // Rotate and the camera effects apply only to camera sources streamed over WebRTC, so all
        // three views share one visibility.
        rotateRow.visibility = if (!screen && state.webRtcActive) View.VISIBLE else View.GONE
        rotateDivider.visibility = rotateRow.visibility
        findViewById<View>(R.id.cameraEffectsRow).visibility = rotateRow.visibility
        mobileDataNote.visibility = if (deviceInfo && onMobileData()) View.VISIBLE else View.GONE
        // The clocks are drawn at once, so a new session does not wait up to a second for the
        // ticker.
        renderClock()
    }

    /** Voice call panel, playback consent and the voice call screen. */
    private fun renderVoice(state: CaptureState) {
        // The consent dialog opens only while resumed and unlocked, and once per request.
        // playbackConsentVisible stays set until the dialog is closed by any means. Enabling
        // reuses the toggle's click, so it goes through the same microphone permission path.
        if (state.playbackRequested && !playbackConsentVisible && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !AppLock.needsUnlock(this)) {
            playbackConsentVisible = true
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.playback_audio)
                .setMessage(R.string.playback_android10)
                .setPositiveButton(R.string.playback_enable) { _, _ ->
                    if (CaptureStatus.state.value.playbackMuted) findViewById<View>(R.id.playbackAudioToggle).performClick()
                }
                .setNegativeButton(R.string.voice_decline, null)
                .setOnDismissListener {
                    // Every way of closing the dialog clears the request, so the same request is
                    // not raised again.
                    playbackConsentVisible = false
                    CaptureStatus.requestPlayback(false)
                }.show()
        }
        // Phases that count as a live call. Idle, error and unavailable are not among them.
        val activeCall = state.voicePhase in listOf("outgoing", "ringing", "connecting", "active")
        if (activeCall) {
            // Opens the call screen once per call id, and only while resumed, unlocked and not
            // already showing. shownVoiceId is reset when the call ends, so a later call opens its
            // screen again.
            if (state.voiceCallId.isNotBlank() && state.voiceCallId != shownVoiceId && !VoiceCallActivity.visible && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !AppLock.needsUnlock(this)) { shownVoiceId = state.voiceCallId; startActivity(Intent(this, VoiceCallActivity::class.java).putExtra("voiceCallId", state.voiceCallId)) }
        } else shownVoiceId = ""
        val panel = findViewById<View>(R.id.voiceCallPanel)
        panel.visibility = if (state.webRtcActive) View.VISIBLE else View.GONE
        // Any phase string not listed falls back to the unavailable text.
        val statusText = when (state.voicePhase) {
            "idle" -> R.string.voice_call
            "outgoing" -> R.string.voice_calling
            "ringing" -> R.string.voice_incoming
            "connecting" -> R.string.voice_connecting
            "active" -> R.string.voice_active
            "error" -> if (state.voiceError == "microphone") R.string.voice_microphone_error else R.string.voice_call_error
            else -> R.string.voice_unavailable
        }
        findViewById<TextView>(R.id.voiceCallStatus).setText(statusText)
        val start = findViewById<View>(R.id.voiceCallStart)
        // In active or connecting the start button stays visible; its handler then opens the
        // existing call screen, because the call id is set.
        start.visibility = if (state.voicePhase in listOf("idle", "error", "unavailable", "active", "connecting")) View.VISIBLE else View.GONE
        start.isEnabled = state.voicePhase != "unavailable"
        findViewById<View>(R.id.voiceCallAccept).visibility = if (state.voicePhase == "ringing") View.VISIBLE else View.GONE
        findViewById<View>(R.id.voiceCallDecline).visibility = if (state.voicePhase == "ringing") View.VISIBLE else View.GONE
        findViewById<View>(R.id.voiceCallEnd).visibility =
            if (state.voicePhase in listOf("outgoing", "connecting", "active")) View.VISIBLE else View.GONE
        val mute = findViewById<MaterialButton>(R.id.voiceCallMute)
        mute.visibility = if (state.voicePhase in listOf("connecting", "active")) View.VISIBLE else View.GONE
        mute.setText(if (state.voiceMuted) R.string.voice_unmute else R.string.voice_mute)
        val speaker = findViewById<MaterialButton>(R.id.voiceCallSpeaker)
        speaker.visibility = if (state.voicePhase in listOf("connecting", "active")) View.VISIBLE else View.GONE
        speaker.setText(if (state.voiceSpeaker) R.string.voice_speaker_off else R.string.voice_speaker_on)
        val playback = findViewById<MaterialButton>(R.id.playbackAudioToggle)
        // Playback capture is offered only on Android 10 and later, and only for screen shares.
        playback.isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && state.source == CaptureSource.SCREEN
        playback.setText(if (state.playbackMuted) R.string.playback_enable else R.string.playback_mute)
    }

    private fun maybeAnswerVoice(intent: Intent?) {
        // While locked, the extra is left in place, so the onResume after unlocking tries again.
        // The extra is removed before the id check, so a stale or mismatched id is dropped for
        // good. The accept goes through the button so voiceAction's microphone check still
        // applies.
        if (AppLock.needsUnlock(this) || intent?.getStringExtra("voiceAction") != "accept") return
        val id = intent.getStringExtra("voiceCallId")
        intent.removeExtra("voiceAction")
        if (id == CaptureStatus.state.value.voiceCallId && CaptureStatus.state.value.voicePhase == "ringing") findViewById<View>(R.id.voiceCallAccept).performClick()
    }

    /**
     * Elapsed time counts up from connectedAt and the limit counts down to endsAt, both formatted
     * by SupportFormat.
     */
    private fun renderClock() {
        val state = CaptureStatus.state.value
        if (state.stage == CaptureStage.CONNECTED && state.connectedAt > 0) {
            sessionTimer.text = SupportFormat.formatDuration(System.currentTimeMillis() - state.connectedAt)
        }
        if (state.endsAt > 0) {
            sessionLimitText.text = getString(R.string.link_turns_off_in,
                SupportFormat.formatDuration(state.endsAt - System.currentTimeMillis()))
        }
        val remote = remoteSession ?: return
        // The invitation ends at the earlier of the link limit and the session expiry. For
        // example, with endsAt 20 minutes away and expiresAtMillis 30 minutes away, the card
        // counts down 20 minutes. With no limit it uses the expiry alone, which may be null.
        val endMillis = if (state.endsAt > 0) minOf(state.endsAt, remote.expiresAtMillis ?: Long.MAX_VALUE) else remote.expiresAtMillis
        // Without an expiry in millis, the raw expiresAt text is shown and the expired styling
        // below is not applied.
        if (endMillis == null) {
            supportExpiryText.text = getString(R.string.support_expires_label, remote.expiresAt)
            return
        }
        val remaining = endMillis - System.currentTimeMillis()
        // Zero or negative remaining time counts as expired.
        val expired = remaining <= 0
        val connected = CaptureStatus.state.value.stage == CaptureStage.CONNECTED
        supportExpiryText.text = when {
            expired && connected -> getString(R.string.support_expired_connected)
            expired -> getString(R.string.support_expired)
            else -> getString(R.string.support_expires_in, SupportFormat.formatDuration(remaining))
        }
        // A lapsed invitation dims its QR and hides the share buttons; a new
        // code is offered only while no viewer is connected.
        supportQrCode.alpha = if (expired) 0.15f else 1f
        if (expired) invitationActions.visibility = View.GONE else invitationActions.visibility = View.VISIBLE
        newCodeButton.visibility =
            if (!expired || connected) View.GONE else View.VISIBLE
    }

    /**
     * qrExpanded is reset only when the connected flag changes, so a manual toggle survives
     * repeated renders with the same flag. A null lastInvitationConnected forces the reset after a
     * new session is shown.
     */
    private fun renderInvitationForState(connected: Boolean) {
        if (connected != lastInvitationConnected) {
            lastInvitationConnected = connected
            qrExpanded = !connected
        }
        supportQrCode.visibility = if (qrExpanded) View.VISIBLE else View.GONE
        // The toggle is offered only once connected; while waiting, the reset keeps the QR
        // expanded.
        qrToggleButton.visibility = if (!connected) View.GONE else View.VISIBLE
        qrToggleButton.setText(if (qrExpanded) R.string.action_hide_qr else R.string.action_show_qr)
        supportCardHint.setText(if (connected) R.string.support_card_connected_hint
            else if (remoteCameraSource != null) R.string.camera_card_hint else R.string.support_card_hint)
    }

    private fun renderUsb() {
        usbStatusText.setText(when {
            // ADB_ENABLED equal to 1 means USB debugging is on; a USB plug without it reads as
            // debugging off.
            usbPlugged && Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 ->
                R.string.usb_ready
            usbPlugged -> R.string.usb_debugging_off
            else -> R.string.usb_not_connected
        })
    }

    /** Lists the setup steps; the card shows while a required one is open. */
    private fun refreshSetup() {
        // live means the service instance is running, and enabled means the settings list it.
        // Enabled but not live asks for a reconnect instead of turning it on.
        val live = AccessibilityControlService.instance != null
        val enabled = isAccessibilityServiceEnabled()
        val remainingSteps = mutableListOf(
            SetupStep(
                R.string.step_accessibility_title,
                if (enabled && !live) R.string.step_accessibility_reconnect
                else R.string.step_accessibility_body,
                live, true,
                if (enabled && !live) R.string.action_reconnect else R.string.action_turn_on
            ) { showAccessibilityDisclosure() }
        )

        // The notification step exists only on Android 13 and later, where posting notifications
        // needs a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            remainingSteps.add(SetupStep(
                R.string.step_notifications_title, R.string.step_notifications_body,
                granted(Manifest.permission.POST_NOTIFICATIONS), true, R.string.action_allow
            ) { requestPermissionOrOpenSettings(Manifest.permission.POST_NOTIFICATIONS, notificationPermissionLauncher::launch) })
        }

        remainingSteps += SetupStep(
            R.string.step_nearby_title, R.string.step_nearby_body,
            granted(nearbyPermission()), true, R.string.action_allow
        ) { requestNearbyPermission() }

        // The microphone and camera steps are optional: they are listed but never keep the card
        // open.
        remainingSteps += SetupStep(
            R.string.step_mic_title, R.string.step_mic_body,
            granted(Manifest.permission.RECORD_AUDIO), false, R.string.action_allow
        ) { requestPermissionOrOpenSettings(Manifest.permission.RECORD_AUDIO, audioPermissionLauncher::launch) }

        remainingSteps += SetupStep(
            R.string.step_camera_title, R.string.step_camera_body,
            granted(Manifest.permission.CAMERA), false, R.string.action_allow
        ) { requestPermissionOrOpenSettings(Manifest.permission.CAMERA, cameraPermissionLauncher::launch) }

        // Only required, unfinished steps count. For example, accessibility off and nearby denied
        // give 2, even if the optional camera step is also open. With 0 the card hides and the
        // list is not rebuilt.
        val openSteps = remainingSteps.count { it.required && !it.done }
        setupCard.visibility = if (openSteps == 0) View.GONE else View.VISIBLE
        if (openSteps == 0) return

        setupTitle.text =
            resources.getQuantityString(R.plurals.setup_title, openSteps, openSteps)
        // The list is rebuilt from scratch on every refresh, so old rows and their click handlers
        // are dropped.
        setupList.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (step in remainingSteps) {
            val view = inflater.inflate(R.layout.item_setup_step, setupList, false)
            view.findViewById<ImageView>(R.id.stepIcon).setImageResource(
                if (step.done) R.drawable.ic_check_circle else R.drawable.ic_circle_outline
            )
            view.findViewById<TextView>(R.id.stepTitle).text =
                if (step.required) getString(step.title)
                else getString(R.string.step_optional, getString(step.title))
            view.findViewById<TextView>(R.id.stepBody)
                .setText(if (step.done) R.string.step_done else step.body)
            view.findViewById<MaterialButton>(R.id.stepButton).apply {
                visibility = if (step.done) View.GONE else View.VISIBLE
                setText(step.action)
                setOnClickListener { step.onClick() }
            }
            setupList.addView(view)
        }
    }

    /** Shows the accessibility disclosure until the person agrees once, then
     *  opens the system accessibility settings. */
    private fun showAccessibilityDisclosure() {
        // A missing settings screen is reported with a message instead of crashing.
        val open = {
            try {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                snackbar(getString(R.string.error_generic))
            }
        }
        // Consent is stored in AppPrefs, so later taps go straight to settings.
        if (AppPrefs.accessibilityConsent(this)) { open(); return }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.disclosure_title)
            .setMessage(R.string.disclosure_body)
            .setPositiveButton(R.string.disclosure_agree) { _, _ ->
                AppPrefs.setAccessibilityConsent(this, true)
                open()
            }
            .setNegativeButton(R.string.action_not_now, null)
            .show()
    }

    /**
     * Any result other than PERMISSION_GRANTED counts as not granted.
     */
    internal fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Wi-Fi discovery needs NEARBY_WIFI_DEVICES on Android 13 and later, and fine location before
     * that.
     */
    private fun nearbyPermission() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.NEARBY_WIFI_DEVICES
    } else {
        Manifest.permission.ACCESS_FINE_LOCATION
    }

    /**
     * Returns true when the system prompt was launched, and false when app settings were opened
     * instead. startCameraShare uses false to drop its pending source, since no permission
     * callback will follow.
     */
    private fun requestPermissionOrOpenSettings(permission: String, launch: (String) -> Unit): Boolean {
        // Android stops showing the inline dialog after the second denial and
        // simply returns false. The settings screen is the only remaining path.
        val blocked = AppPrefs.wasAsked(this, permission) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        // On the very first request wasAsked is false, so the prompt is always tried once before
        // falling back to settings.
        if (blocked) {
            openAppSettings()
            return false
        }
        // Marked before launching, so the next call can tell a first request from a blocked one.
        AppPrefs.markAsked(this, permission)
        launch(permission)
        return true
    }

    // Asks for the microphone once before sharing; either answer continues.
    private fun withMicrophoneChoice(then: () -> Unit) {
        // The choice is offered at most once: once asked, later shares continue straight away,
        // even if the microphone was denied.
        if (granted(Manifest.permission.RECORD_AUDIO) ||
            AppPrefs.wasAsked(this, Manifest.permission.RECORD_AUDIO)) {
            then()
            return
        }
        AppPrefs.markAsked(this, Manifest.permission.RECORD_AUDIO)
        // The audio launcher's callback runs this whether the answer was yes or no.
        afterAudioPrompt = then
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun requestNearbyPermission() =
        requestPermissionOrOpenSettings(nearbyPermission(), nearbyPermissionLauncher::launch)

    /**
     * Opens this app's details page and tells the person to change the permission there.
     */
    private fun openAppSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)))
            snackbar(getString(R.string.permission_in_settings))
        } catch (_: ActivityNotFoundException) {
            snackbar(getString(R.string.error_generic))
        }
    }

    /**
     * Without the nearby permission, the LAN section shows the permission button instead of
     * searching.
     */
    private fun startLanDiscoveryWhenPermitted() {
        if (!granted(nearbyPermission())) {
            renderNearbyPermissionNeeded()
            return
        }
        startLanServices()
    }

    private fun renderNearbyPermissionNeeded() {
        nearbyPermissionButton.visibility = View.VISIBLE
        refreshLanButton.visibility = View.GONE
        lanDesktopList.removeAllViews()
        lanDiscoveryStatus.setText(R.string.nearby_permission_needed)
    }

    /**
     * Swaps the permission button for the refresh button, then starts the announcer and discovery.
     */
    private fun startLanServices() {
        nearbyPermissionButton.visibility = View.GONE
        refreshLanButton.visibility = View.VISIBLE
        updateWifiName()
        lanDiscoveryStatus.setText(R.string.nearby_searching)
        lanAnnouncer.start()
        lanDiscovery.start()
    }

    private fun refreshLan() {
        // The button stays disabled during the 600 ms pause, so repeated taps cannot stack
        // restarts.
        refreshLanButton.isEnabled = false
        lanDiscoveryStatus.setText(R.string.nearby_refreshing)
        updateWifiName()
        // The announcer is restarted shortly after the discovery refresh, unless the screen was left
        // meanwhile (onResume starts it again).
        lanDiscovery.refresh()
        lanAnnouncer.stop()
        refreshLanButton.postDelayed({
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) lanAnnouncer.start()
            refreshLanButton.isEnabled = true
        }, 600)
    }

    private fun updateWifiName() {
        if (!activeTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            wifiNetworkName.setText(R.string.wifi_not_connected)
            return
        }
        // runCatching covers a missing service or a failing call. The SSID comes wrapped in
        // quotes, which are trimmed.
        val name = runCatching {
            @Suppress("DEPRECATION")
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifi.connectionInfo?.ssid?.trim('"')
        }.getOrNull()
        // Android reports <unknown ssid> when the name is withheld, so that case shows the plain
        // connected label.
        wifiNetworkName.text = if (name.isNullOrBlank() || name == "<unknown ssid>") {
            getString(R.string.wifi_connected)
        } else {
            getString(R.string.wifi_named, name)
        }
    }

    /**
     * Called on the UI thread with the full current list from discovery, so the rows are rebuilt
     * each time.
     */
    private fun renderLanDesktops(desktops: List<LanDesktop>) {
        lanDesktopList.removeAllViews()
        if (desktops.isEmpty()) {
            // An empty list separates two cases: no desktops on Wi-Fi, and not being on Wi-Fi at
            // all.
            lanDiscoveryStatus.setText(if (activeTransport(NetworkCapabilities.TRANSPORT_WIFI))
                R.string.nearby_none else R.string.nearby_join_wifi)
            return
        }
        lanDiscoveryStatus.text =
            resources.getQuantityString(R.plurals.nearby_found, desktops.size, desktops.size)
        val inflater = LayoutInflater.from(this)
        for (desktop in desktops) {
            val row = inflater.inflate(R.layout.item_desktop, lanDesktopList, false)
            row.findViewById<TextView>(R.id.desktopName).text = desktop.name
            row.findViewById<TextView>(R.id.desktopDetail).text =
                getString(R.string.nearby_desktop_detail, desktop.host.hostAddress.orEmpty())
            row.findViewById<MaterialButton>(R.id.desktopConnectButton).apply {
                contentDescription = getString(R.string.action_connect_to, desktop.name)
                // Tapping a row starts a local share aimed at that desktop.
                setOnClickListener { startLocalShare(desktop, trusted = true) }
            }
            lanDesktopList.addView(row)
        }
    }

    /**
     * Records the target and a retry, posts STARTING with a message naming the desktop when there
     * is one, then asks for screen capture. The desktop stays selected until the projection result
     * arrives.
     */
    private fun startLocalShare(desktop: LanDesktop?, trusted: Boolean = true) {
        retryAction = { startLocalShare(desktop, trusted) }
        CaptureStatus.clearEndNotice()
        selectedLanDesktop = desktop
        selectedLanTrusted = trusted
        CaptureStatus.update(
            CaptureStage.STARTING,
            desktop?.let { getString(R.string.status_approve_capture_for, it.name) }
                ?: getString(R.string.status_approve_capture)
        )
        requestProjection()
    }

    /**
     * Checks the signed-in account, then confirms mobile data, then creates a screen session. Each
     * step calls the next only when it passes.
     */
    fun startRemoteSupport() {
        retryAction = { startRemoteSupport() }
        requireAccount { confirmMobileData { createRemoteSession(CaptureSource.SCREEN) } }
    }

    fun startCameraShare(source: CaptureSource) {
        retryAction = { startCameraShare(source) }
        // Without the camera permission, the source is parked and the prompt launched, and the
        // prompt's callback resumes here. If settings were opened instead, the parked source is
        // dropped.
        if (!granted(Manifest.permission.CAMERA)) {
            pendingCameraSource = source
            if (!requestPermissionOrOpenSettings(Manifest.permission.CAMERA, cameraPermissionLauncher::launch)) {
                pendingCameraSource = null
            }
            return
        }
        showCameraLinkSheet(source)
    }

    /**
     * Lets the person choose how long the camera link stays open: a preset or
     * a custom number of minutes from 1 to 1440. The last choice is remembered.
     */
    private fun showCameraLinkSheet(source: CaptureSource) {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.sheet_camera_link, null)
        sheet.setContentView(view)
        view.findViewById<TextView>(R.id.linkSheetTitle).setText(
            if (source == CaptureSource.CAMERA_FRONT) R.string.link_sheet_title_front
            else R.string.link_sheet_title_rear)

        val group = view.findViewById<ChipGroup>(R.id.linkDurationGroup)
        val customLayout = view.findViewById<TextInputLayout>(R.id.linkCustomLayout)
        val customInput = view.findViewById<TextInputEditText>(R.id.linkCustomInput)
        val summary = view.findViewById<TextView>(R.id.linkSummary)
        // Chip ids map to minutes: the 5h, 10h, 15h, 20h and 24h chips are 300, 600, 900, 1200 and
        // 1440.
        val presets = mapOf(
            R.id.linkChip5 to 5, R.id.linkChip10 to 10, R.id.linkChip15 to 15,
            R.id.linkChip30 to 30, R.id.linkChip5h to 300, R.id.linkChip10h to 600,
            R.id.linkChip15h to 900, R.id.linkChip20h to 1200, R.id.linkChip24h to 1440,
        )
        val remembered = AppPrefs.cameraLinkMinutes(this)
        // A remembered value that matches a preset checks that chip. Any other value, such as 45,
        // selects the custom chip with the number filled in.
        val checked = presets.entries.firstOrNull { it.value == remembered }?.key
        if (checked != null) group.check(checked) else {
            group.check(R.id.linkChipCustom); customInput.setText(remembered.toString())
        }

        // A checked preset wins; otherwise the custom text must parse to a number from 1 to 1440.
        // For example, 0, 1441 or a blank field give null, while 90 gives 90.
        fun minutes(): Int? = presets[group.checkedChipId]
            ?: customInput.text?.toString()?.toIntOrNull()?.takeIf { it in 1..1440 }

        fun refresh() {
            val custom = group.checkedChipId == R.id.linkChipCustom
            customLayout.visibility = if (custom) View.VISIBLE else View.GONE
            val minutes = minutes()
            // The error shows only for custom text that is non-empty and either out of range or
            // not a number, so an empty field is not flagged while typing.
            customLayout.error = if (custom && minutes == null && !customInput.text.isNullOrEmpty()) {
                getString(R.string.link_custom_error) } else null
            // The summary shows the duration and the clock time it ends, counted from now; 30
            // minutes adds 1,800,000 ms.
            summary.text = if (minutes == null) getString(R.string.link_summary_pick)
            else getString(R.string.link_summary,
                resources.getQuantityString(R.plurals.minutes, minutes, minutes),
                DateUtils.formatDateTime(this,
                    System.currentTimeMillis() + minutes * 60_000L,
                    DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE))
        }
        group.setOnCheckedStateChangeListener { _, _ ->
            refresh(); if (group.checkedChipId == R.id.linkChipCustom) customInput.requestFocus()
        }
        customInput.doAfterTextChanged { refresh() }
        refresh()

        view.findViewById<View>(R.id.linkCancel).setOnClickListener { sheet.dismiss() }
        // The chosen minutes are remembered even if the later microphone, account or mobile data
        // steps stop the flow.
        view.findViewById<View>(R.id.linkCreate).setOnClickListener {
            val minutes = minutes()
            if (minutes == null) {
                customLayout.error = getString(R.string.link_custom_error)
                customInput.requestFocus()
                return@setOnClickListener
            }
            AppPrefs.setCameraLinkMinutes(this, minutes)
            sheet.dismiss()
            // The microphone choice comes first, then the account and mobile data checks, and only
            // then the session request with the chosen limit.
            withMicrophoneChoice {
                requireAccount { confirmMobileData { createRemoteSession(source, minutes) } }
            }
        }
        sheet.show()
    }

    /**
     * Runs the next step only with a signed-in user; otherwise it leaves for login, which ends any
     * running share.
     */
    private fun requireAccount(then: () -> Unit) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            then()
        } else {
            leaveForLogin()
        }
    }

    private fun leaveForLogin() {
        // A running share is ended first, so nothing keeps streaming after sign-out. Then login
        // opens as a new task and this activity finishes.
        if (CaptureStatus.state.value.sharing) endSession(EndReason.SIGNED_OUT)
        LoginActivity.open(this, newTask = true)
        finish()
    }

    private fun confirmLeaveSession() {
        // Starting and running sessions use different wording. The neutral stay button only closes
        // the dialog.
        val starting = CaptureStatus.state.value.stage == CaptureStage.STARTING
        MaterialAlertDialogBuilder(this)
            .setTitle(if (starting) R.string.leave_starting_title else R.string.leave_session_title)
            .setMessage(if (starting) R.string.leave_starting_body else R.string.leave_session_body)
            // The positive choice keeps the session running in the background.
            .setPositiveButton(if (starting) R.string.action_keep_going else R.string.action_keep_sharing) { _, _ -> moveTaskToBack(true) }
            .setNegativeButton(if (starting) R.string.action_cancel_setup else R.string.action_end_session) { _, _ -> endSession(EndReason.USER) }
            .setNeutralButton(R.string.action_stay, null)
            .show()
    }

    private fun confirmMobileData(then: () -> Unit) {
        // Asks only on cellular without Wi-Fi; cancelling drops the pending step.
        if (!onMobileData()) {
            then()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.mobile_data_title)
            .setMessage(R.string.mobile_data_body)
            .setPositiveButton(R.string.action_continue) { _, _ -> then() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Screen capture is requested after the one-time microphone choice.
     */
    private fun requestProjection() = withMicrophoneChoice { launchProjectionPrompt() }

    /**
     * If no activity handles the capture intent, the failure is shown as an error state.
     */
    private fun launchProjectionPrompt() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        try {
            projectionLauncher.launch(manager.createScreenCaptureIntent())
        } catch (_: ActivityNotFoundException) {
            CaptureStatus.update(
                CaptureStage.ERROR,
                getString(R.string.error_capture_unavailable)
            )
        }
    }

    /**
     * On consent, the service starts with the consent data and the chosen desktop, and the desktop
     * is cleared once the extras are built. A refused prompt clears the desktop, revokes any
     * remote session already created and returns to IDLE.
     */
    private fun onProjectionResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            startCaptureService(data, resultCode)
            selectedLanDesktop = null
            return
        }
        selectedLanDesktop = null
        revokeRemoteSession()
        CaptureStatus.update(CaptureStage.IDLE)
        snackbar(getString(R.string.capture_not_started))
    }

    /**
     * Screen sessions ask for capture after the server replies, while camera sessions start the
     * service directly with no consent data. The start buttons stay disabled while the request
     * runs and are re-enabled in finally.
     */
    fun createRemoteSession(initialSource: CaptureSource, limitMinutes: Int = 0) {
        // When offline, it fails at once with an error state and makes no server call.
        if (!DeviceInfo.isOnline(this)) {
            CaptureStatus.update(CaptureStage.ERROR, getString(R.string.error_no_internet))
            return
        }
        CaptureStatus.clearEndNotice()
        cameraLinkMinutes = if (initialSource != CaptureSource.SCREEN) limitMinutes else 0
        remoteSupportButton.isEnabled = false
        shareFrontCameraButton.isEnabled = false
        shareRearCameraButton.isEnabled = false
        remoteCameraSource = if (initialSource == CaptureSource.SCREEN) null else initialSource
        CaptureStatus.update(
            CaptureStage.STARTING,
            getString(
                if (remoteCameraSource == null) R.string.status_creating_code
                else R.string.status_creating_link
            )
        )
        // The incremented counter and the camera source are captured now, so later changes to
        // these fields cannot alter this request.
        val flow = ++createFlow
        val sourceAtRequest = remoteCameraSource
        lifecycleScope.launch {
            try {
                // Camera requests pass the chosen limit, or 30 when none was given; screen
                // requests always pass 30.
                val session = RemoteSupportApi.create(
                    this@MainActivity, sourceAtRequest != null, sourceAtRequest?.wireName,
                    if (sourceAtRequest != null && limitMinutes > 0) limitMinutes else 30)
                // A session that arrives after the request was ended or replaced is revoked.
                if (flow != createFlow || CaptureStatus.state.value.stage != CaptureStage.STARTING) {
                    lifecycleScope.launch { runCatching { RemoteSupportApi.revoke(session) } }
                    return@launch
                }
                remoteSession = session
                SupportSessionStore.save(this@MainActivity, session, remoteCameraSource)
                showRemoteSession(session)
                // Screen sessions still need capture consent; camera sessions go to the service
                // with resultCode 0.
                if (remoteCameraSource == null) requestProjection() else startCaptureService(null, 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors from a superseded request are ignored, so they cannot overwrite the newer
                // state.
                if (flow == createFlow) {
                    remoteCameraSource = null
                    CaptureStatus.update(CaptureStage.ERROR, FriendlyErrors.describe(this@MainActivity, e))
                    // An upgrade error also shows a dialog whose button opens a web page for the
                    // service named in the error.
                    if (e is RemoteServiceUpgradeException) {
                        MaterialAlertDialogBuilder(this@MainActivity)
                            .setTitle(R.string.remote_upgrade)
                            .setMessage(e.message)
                            .setPositiveButton(R.string.remote_upgrade) { _, _ ->
                                startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://remote.vendor.example/account/?services=${e.service}#choose-plan")))
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                }
            } finally {
                remoteSupportButton.isEnabled = true
                shareFrontCameraButton.isEnabled = true
                shareRearCameraButton.isEnabled = true
            }
        }
    }

    /**
     * Bumping createFlow first makes any create still in flight treat its result as stale. The
     * camera source is cleared here only when there is no session, because revokeRemoteSession
     * clears it otherwise. CaptureStatus gets the reason before the service is stopped.
     */
    private fun endSession(reason: EndReason) {
        createFlow++
        if (remoteSession == null) remoteCameraSource = null
        CaptureStatus.requestEnd(reason)
        stopService(Intent(this, CaptureService::class.java))
        revokeRemoteSession()
        if (CaptureStatus.state.value.stage != CaptureStage.IDLE) CaptureStatus.update(CaptureStage.IDLE)
    }

    private fun replaceSupportCode() {
        // Read before endSession, because endSession clears remoteCameraSource through
        // revokeRemoteSession.
        val source = remoteCameraSource
        endSession(EndReason.REPLACED)
        lifecycleScope.launch {
            // Requests a session of the same kind with the remembered link minutes; screen
            // sessions ignore those minutes.
            createRemoteSession(source ?: CaptureSource.SCREEN, AppPrefs.cameraLinkMinutes(this@MainActivity))
        }
    }

    /**
     * Local state and storage are cleared before the network revoke, so the card disappears at
     * once and a failed revoke changes nothing here.
     */
    private fun revokeRemoteSession() {
        val session = remoteSession ?: return
        remoteSession = null
        remoteCameraSource = null
        SupportSessionStore.clear(this)
        supportInvitationCard.visibility = View.GONE
        lifecycleScope.launch { runCatching { RemoteSupportApi.revoke(session) } }
    }

    /**
     * Fills the invitation card for a new or restored session and resets its expiry styling.
     * Setting lastInvitationConnected to null makes the next render decide the QR expansion again.
     */
    private fun showRemoteSession(session: RemoteSupportSession) {
        val sourceForSession = remoteCameraSource
        supportCardTitle.setText(if (sourceForSession == null) R.string.support_card_title
        else R.string.camera_card_title)
        val idLabel = getString(if (sourceForSession == null) R.string.support_id_label else R.string.camera_id_label)
        val passwordLabel = getString(R.string.support_password_label)
        val formattedCode = SupportFormat.formatCode(session.code)
        supportIdLabel.text = idLabel
        supportIdText.text = formattedCode
        // Spelled out character by character for screen readers.
        supportIdText.contentDescription = getString(R.string.copy_field_description,
            idLabel, session.code.filterNot(Char::isWhitespace).toList().joinToString(" "))
        // The copied code has its whitespace removed, so the formatted spacing does not end up on
        // the clipboard.
        supportIdText.setOnClickListener { copyField(idLabel, session.code.filterNot(Char::isWhitespace)) }
        supportPasswordText.text = session.secret
        // The secret is spelled out one character at a time as well.
        supportPasswordText.contentDescription = getString(R.string.copy_field_description,
            passwordLabel, session.secret.toList().joinToString(" "))
        supportPasswordText.setOnClickListener { copyField(passwordLabel, session.secret) }
        lastInvitationConnected = null
        supportQrCode.alpha = 1f
        newCodeButton.visibility = View.GONE
        invitationActions.visibility = View.VISIBLE
        renderClock()
        // The QR is drawn off the main thread. If the current session changed in the meantime, the
        // finished image is discarded.
        lifecycleScope.launch {
            val link = sourceForSession?.let { session.cameraLink(it.wireName) } ?: session.invitation()
            val qr = withContext(Dispatchers.Default) { qrBitmap(link) }
            if (remoteSession == session) supportQrCode.setImageBitmap(qr)
        }
        // A final render applies the visibility of the card and the session rows.
        render(CaptureStatus.state.value)
    }

    private fun invitationText(session: RemoteSupportSession): String {
        // The expiry is a local clock time when millis are known, and the raw expiresAt text
        // otherwise. Camera invitations also carry the camera link.
        val expiry = session.expiresAtMillis?.let { DateFormat.getTimeFormat(this).format(Date(it)) } ?: session.expiresAt
        val source = remoteCameraSource
        return if (source != null) {
            getString(R.string.share_camera_text, session.cameraLink(source.wireName), SupportFormat.formatCode(session.code), session.secret, expiry)
        } else getString(R.string.share_support_text, SupportFormat.formatCode(session.code), session.secret, expiry)
    }

    /**
     * The button shows a copied label for 1.5 seconds, then changes back.
     */
    private fun copyInvitation() {
        val session = remoteSession ?: return
        val label = getString(R.string.support_card_title)
        if (copyToClipboard(label, invitationText(session))) {
            copyInvitationButton.setText(R.string.action_copied)
            copyInvitationButton.postDelayed({ copyInvitationButton.setText(R.string.action_copy) }, 1_500)
        }
    }

    private fun copyField(label: String, value: String) {
        if (copyToClipboard(label, value)) snackbar(getString(R.string.copied_value, label))
    }

    /** The clip is flagged sensitive before it is set; a failure shows a
     *  message and returns false. */
    private fun copyToClipboard(label: String, value: String): Boolean = try {
        val clip = ClipData.newPlainText(label, value).apply {
            description.extras = PersistableBundle().apply {
                putBoolean(CLIP_SENSITIVE, true)
            }
        }
        getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        true
    } catch (_: Exception) {
        snackbar(getString(R.string.error_copy))
        false
    }

    /**
     * Sends the invitation text through the system share sheet; when no app can receive it, a
     * message is shown.
     */
    private fun shareInvitation() {
        val session = remoteSession ?: return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, invitationText(session))
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.action_share_code)))
        } catch (_: ActivityNotFoundException) {
            snackbar(getString(R.string.error_no_share_app))
        }
    }

    /**
     * Builds the service intent from the current fields: consent data only for screen captures,
     * plus the camera source, the session's code and secret, and the chosen desktop. It must run
     * before selectedLanDesktop is cleared.
     */
    private fun startCaptureService(data: Intent?, resultCode: Int) {
        val service = Intent(this, CaptureService::class.java).apply {
            putExtra("resultCode", resultCode)
            if (data != null) putExtra("resultData", data)
            remoteCameraSource?.let { putExtra("initialSource", it.wireName) }
            remoteSession?.let {
                putExtra("remoteCode", it.code)
                putExtra("remotePassword", it.secret)
            }
            selectedLanDesktop?.let {
                putExtra("lanHost", it.host.hostAddress)
                putExtra("lanPort", it.port)
                putExtra("lanToken", it.token)
                putExtra("lanRequestId", it.requestId)
                putExtra("lanName", it.name)
                putExtra("lanTrusted", selectedLanTrusted)
            }
            // Only camera links carry a time limit, capped by the session's expiry.
            remoteSession?.takeIf { remoteCameraSource != null && cameraLinkMinutes > 0 }?.let {
                // For example, 30 minutes adds 1,800,000 ms to now; if the session expires sooner,
                // coerceAtMost lowers endsAt to that expiry.
                val absolute = (System.currentTimeMillis() + cameraLinkMinutes * 60_000L).let { t ->
                    it.expiresAtMillis?.let(t::coerceAtMost) ?: t }
                putExtra("endsAt", absolute)
                putExtra("limitMinutes", cameraLinkMinutes)
            }
        }
        // If the foreground service cannot start, the remote session is revoked and an error is
        // shown.
        try {
            ContextCompat.startForegroundService(this, service)
        } catch (_: Exception) {
            revokeRemoteSession()
            CaptureStatus.update(
                CaptureStage.ERROR,
                getString(R.string.error_start_background)
            )
        }
    }

    /** Shows why the last session ended, once nothing is being shared. */
    fun renderEndNotice(notice: SessionEndNotice?) {
        // Hidden while sharing, even when a notice from an earlier session is pending.
        if (notice == null || CaptureStatus.state.value.sharing) {
            endedCard.visibility = View.GONE
            return
        }
        endedMessage.text = SessionText.endMessage(this, notice)
        // Scrolls to the top only when the card first appears, not on every redraw.
        if (endedCard.visibility != View.VISIBLE) {
            endedCard.visibility = View.VISIBLE
            findViewById<View>(R.id.mainScroll).scrollTo(0, 0)
        }
        runCatching { getSystemService(NotificationManager::class.java).cancel(CaptureService.END_NOTIFICATION_ID) }
    }

    /** The dialog is keyed by request id, so the same request is not shown twice. */
    fun renderApproval(request: ApprovalRequest?) {
        // A null request closes any open dialog and resets the id.
        if (request == null) {
            approvalDialog?.dismiss()
            approvalDialog = null
            approvalDialogId = -1
            return
        }
        // The same id means this request's dialog is already up; a new id replaces the old dialog.
        if (approvalDialogId == request.id) return
        approvalDialog?.dismiss()
        val body = layoutInflater.inflate(R.layout.dialog_approval, null)
        body.findViewById<TextView>(R.id.approvalMessage).text =
            SessionText.approvalBody(this, request)
        val remember = body.findViewById<MaterialCheckBox>(R.id.approvalRemember)
        remember.visibility = if (request.canRemember) View.VISIBLE else View.GONE
        approvalDialogId = request.id
        // Always-allow is sent only when remembering is offered and the box is ticked; otherwise
        // the decision is allow once.
        approvalDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.approval_title)
            .setView(body)
            // Only the Allow or Deny buttons close the dialog.
            .setCancelable(false)
            .setPositiveButton(R.string.approval_allow) { _, _ ->
                ConnectionApprovals.resolve(request.id,
                    if (request.canRemember && remember.isChecked) ApprovalDecision.ALWAYS_ALLOW
                    else ApprovalDecision.ALLOW_ONCE)
            }
            .setNegativeButton(R.string.approval_deny) { _, _ ->
                ConnectionApprovals.resolve(request.id, ApprovalDecision.DENY)
            }
            .show()
    }

    /**
     * Anchored to the root view, so it works on both the home and the session screen.
     */
    fun snackbar(text: String) = Snackbar.make(root, text, Snackbar.LENGTH_LONG).show()

    /**
     * One row of the setup card: string ids for the title, body and button label, whether it is
     * done, whether it keeps the card open, and the button action.
     */
    private data class SetupStep(
        val title: Int,
        val body: Int,
        val done: Boolean,
        val required: Boolean,
        val action: Int,
        val onClick: () -> Unit
    )
    /** Device name, Android version, battery level and free storage. */
    private fun deviceInfoSummary(): String {
        val manager = getSystemService(BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY is the remaining charge in percent. Free storage falls back to
        // 0 if StatFs fails.
        val percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val freeStorage = runCatching { StatFs(Environment.getDataDirectory().path).availableBytes }.getOrDefault(0L)
        return getString(R.string.perm_device_info_body, DeviceInfo.name(this), Build.VERSION.RELEASE,
            percent, Formatter.formatShortFileSize(this, freeStorage))
    }

    /**
     * Checks the active network only; a missing manager, no active network or no capabilities all
     * count as false.
     */
    private fun activeTransport(transport: Int): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(transport)
    }

    /**
     * Cellular with Wi-Fi also active counts as not being on mobile data.
     */
    private fun onMobileData() = activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
        !activeTransport(NetworkCapabilities.TRANSPORT_WIFI)

    /**
     * Whether the system settings list the accessibility service as enabled,
     * independent of whether the service instance is running.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        // The setting is a colon-separated list of flattened component names, and each entry is
        // compared with this service's component. A null setting means nothing is enabled.
        val mine = ComponentName(this, AccessibilityControlService::class.java)
        val listed = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(listed) }
        return splitter.asSequence().any {
            ComponentName.unflattenFromString(it) == mine
        }
    }

    /**
     * Turns the splitter into a sequence, so any can stop at the first match.
     */
    private fun TextUtils.SimpleStringSplitter.asSequence(): Sequence<String> = sequence {
        while (hasNext()) yield(next())
    }
}
