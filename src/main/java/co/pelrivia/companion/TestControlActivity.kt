package co.pelrivia.companion

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Settings' remote-control test: one accessibility tap on the target, and its outcome. */
class TestControlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_control)
        val target = findViewById<View>(R.id.testTarget)
        val result = findViewById<TextView>(R.id.testResult)
        var tapped = false
        target.setOnClickListener { tapped = true }
        findViewById<View>(R.id.testBackButton).setOnClickListener { finish() }
        findViewById<View>(R.id.runTestButton).setOnClickListener {
            val service = AccessibilityControlService.instance
            if (service == null) {
                result.setText(R.string.test_not_enabled)
                return@setOnClickListener
            }
            tapped = false
            result.setText(R.string.test_running)
            val at = IntArray(2).also(target::getLocationOnScreen)
            service.testTap(at[0] + target.width / 2f, at[1] + target.height / 2f) { ok ->
                runOnUiThread { result.setText(if (ok || tapped) R.string.test_passed else R.string.test_failed) }
            }
        }
    }
}
