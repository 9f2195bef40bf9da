package co.pelrivia.companion

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivityShowCameraLinkSheetInlinedDoAfterTextChangedClosure(
    private val group: ChipGroup,
    private val customLayout: TextInputLayout,
    private val customInput: TextInputEditText,
    private val activity: MainActivity,
    private val summary: TextView,
    private val presets: Map<Int, Int>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        MainActivity.showCameraLinkSheetRefresh(
            group,
            customLayout,
            customInput,
            activity,
            summary,
            presets
        )
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
