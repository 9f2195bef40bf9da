package co.pelrivia.companion

/** One pending pairing request awaiting the user's approve / deny decision. */
data class ApprovalRequest(
    val id: Int,
    val address: String,
    val name: String?,
    val canRemember: Boolean,
    val local: Boolean
)
