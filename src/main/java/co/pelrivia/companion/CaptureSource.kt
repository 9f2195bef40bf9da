package co.pelrivia.companion

enum class CaptureSource(val wireName: String) {
    SCREEN("screen"),
    CAMERA_FRONT("camera_front"),
    CAMERA_BACK("camera_back");

    companion object {
        fun fromWireName(name: String?): CaptureSource? =
            entries.firstOrNull { it.wireName == name }
    }
}
