package co.pelrivia.companion

enum class ApprovalDecision { ALLOW_ONCE, ALWAYS_ALLOW, DENY }
