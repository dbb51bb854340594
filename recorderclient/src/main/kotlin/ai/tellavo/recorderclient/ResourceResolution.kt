package ai.tellavo.recorderclient

/** How looking up one `R` field (package, type, entry) against a resource id ended. */
enum class ResourceFieldMatchResult {
    MATCH,
    VALUE_MISMATCH,
    FIELD_NOT_FOUND,
    LOOKUP_ERROR,
}

/** Why a view's resource id is reported without a name. */
enum class ResourceResolutionWarningReason {
    /** Resources could not name the id (for example a generated id). */
    RESOURCE_METADATA_UNAVAILABLE,

    /** No `R` class of the runtime or the owner packages has the field. */
    RESOURCE_FIELD_NOT_FOUND,

    /** An `R` field of that name exists, but holds another value. */
    RESOURCE_FIELD_VALUE_MISMATCH,

    /** Looking up an `R` field failed. */
    RESOURCE_LOOKUP_FAILED,
}
