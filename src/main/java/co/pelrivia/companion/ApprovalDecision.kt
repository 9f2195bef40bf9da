package co.pelrivia.companion

internal enum class ApprovalDecision { ALLOW_ONCE, ALWAYS_ALLOW, DENY }
