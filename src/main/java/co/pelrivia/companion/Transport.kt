package co.pelrivia.companion

/** How the other side of a share is connected. */
enum class Transport { NONE, USB, WIFI, INTERNET }
