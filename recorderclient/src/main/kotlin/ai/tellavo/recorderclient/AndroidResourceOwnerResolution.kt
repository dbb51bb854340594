/*
 * Pairs a resolved package name with an optional warning; no warning means source-addressable.
 */
package ai.tellavo.recorderclient

data class AndroidResourceOwnerResolution(
    val packageName: String?,
    val warningReason: ResourceResolutionWarningReason? = null
) {
    val isSourceAddressable: Boolean
        get() = warningReason == null
}
