package co.pelrivia.companion

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LocaleSpan
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/**
 * Per-app language override. The choice is applied through AppCompat; below Android 13 it is also
 * kept in [AppPrefs] so [resourcesFor] can follow it.
 */
internal object AppLanguage {

    /** `(tag, nativeName)` — native names stay untranslated. */
    val OPTIONS = listOf(
        "en" to "English",
        "fr" to "Français",
        "vi" to "Tiếng Việt",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "ja" to "日本語",
        "th" to "ไทย",
    )

    /**
     * The tag the current app locale resolves to, or null for "follow device". Below 33 an empty
     * AppCompat setting falls back to the stored pref.
     */
    fun chosen(context: Context): String? {
        val applied = AppCompatDelegate.getApplicationLocales()
        if (!applied.isEmpty) return applied[0]?.let(::match)
        // Pre-33: the pref IS the live setting. At/above 33 it is only kept until migrateToSystem.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) AppPrefs.language(context) else null
    }

    /**
     * Applies (or with null clears) the app-locale override. Below 33 the tag is also stored in
     * [AppPrefs] for [resourcesFor]; from 33 on the pref is cleared.
     */
    fun set(context: Context, tag: String?) {
        AppPrefs.setLanguage(context, tag.takeUnless { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU })
        AppCompatDelegate.setApplicationLocales(
            if (tag == null) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag),
        )
    }

    /** Maps a locale to its [OPTIONS] tag, falling back to English. */
    fun match(locale: Locale): String {
        val language = locale.language ?: return "en"
        return when (language) {
            "zh" -> if (
                locale.script == "Hant" ||
                locale.script.isEmpty() && locale.country in setOf("TW", "HK", "MO")
            ) "zh-Hant" else "zh-Hans"
            "fr", "vi", "ja", "th" -> language
            else -> "en"
        }
    }

    /** The tag the locale of [context]'s resources resolves to. */
    fun current(context: Context): String =
        context.resources.configuration.locales[0]?.let(::match) ?: "en"

    /** An [OPTIONS] native name carrying a [LocaleSpan] for its own locale, so it renders with the
     *  right script. Unknown tags are shown as is. */
    fun nativeName(tag: String): CharSequence {
        val name = OPTIONS.firstOrNull { it.first == tag }?.second ?: tag
        return SpannableString(name).apply {
            setSpan(LocaleSpan(Locale.forLanguageTag(tag)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The language picker dialog. The first row follows the device; the checked row tracks [chosen].
     */
    fun showPicker(activity: Activity) {
        val tags: List<String?> = listOf(null) + OPTIONS.map { it.first }
        val labels = tags.map { tag -> if (tag == null) activity.getString(R.string.language_device) else nativeName(tag) }
            .toTypedArray()
        val checked = tags.indexOf(chosen(activity)).coerceAtLeast(0)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.settings_language)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                if (which != checked) set(activity, tags[which])
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Resources in the stored language, for use below 33. At/above 33, with no stored tag, or when
     * the configuration context can't be built, [base] is returned untouched.
     */
    fun resourcesFor(context: Context, base: Resources): Resources {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val tag = AppPrefs.language(context) ?: return base
        return try {
            val config = Configuration().apply {
                setLocales(LocaleList.forLanguageTags(tag))
            }
            context.createConfigurationContext(config).resources
        } catch (_: Throwable) {
            base
        }
    }

    /**
     * From 33 on, moves a stored tag into the app locales (unless some are already set) and clears
     * the pref. No-op below 33.
     */
    fun migrateToSystem(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val tag = AppPrefs.language(context) ?: return
        if (AppCompatDelegate.getApplicationLocales().isEmpty) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
        AppPrefs.setLanguage(context, null)
    }
}
