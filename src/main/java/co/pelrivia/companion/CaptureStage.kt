package co.pelrivia.companion

enum class CaptureStage {
    IDLE,
    STARTING,
    WAITING_FOR_CONNECTION,
    CONNECTED,
    ERROR,
}
