package ai.tellavo.recorderclient

object AndroidResourceOwnerResolver {

    /**
     * Finds the package whose `R` class declares the resource: an owner package (the view's own
     * classes first, then the classes of the related views) whose field matches, else the runtime
     * package when its own field matches. Otherwise the runtime package comes back with the reason
     * that no field could be trusted.
     */
    fun resolve(
        packageName: String,
        resourceTypeName: String,
        resourceEntryName: String,
        resourceId: Int,
        candidateClassNames: List<String>,
        relatedClassNames: List<String>,
        matchField: (packageName: String, resourceTypeName: String, resourceEntryName: String, resourceId: Int) -> ResourceFieldMatchResult,
    ): AndroidResourceOwnerResolution {
        val results = mutableListOf<ResourceFieldMatchResult>()
        val resolved = resolvePackageName(
            runtimePackageName = packageName,
            typeName = resourceTypeName,
            entryName = resourceEntryName,
            resourceId = resourceId,
            ownerClassNames = candidateClassNames + relatedClassNames,
        ) { candidate, _, _, _ ->
            candidate != null && matchField(candidate, resourceTypeName, resourceEntryName, resourceId).also { results += it } ==
                ResourceFieldMatchResult.MATCH
        }
        if (resolved != packageName) return AndroidResourceOwnerResolution(resolved)
        val runtimeResult = matchField(packageName, resourceTypeName, resourceEntryName, resourceId)
        val reason = when {
            runtimeResult == ResourceFieldMatchResult.MATCH -> null
            runtimeResult == ResourceFieldMatchResult.LOOKUP_ERROR -> ResourceResolutionWarningReason.RESOURCE_LOOKUP_FAILED
            runtimeResult == ResourceFieldMatchResult.VALUE_MISMATCH || ResourceFieldMatchResult.VALUE_MISMATCH in results ->
                ResourceResolutionWarningReason.RESOURCE_FIELD_VALUE_MISMATCH
            else -> ResourceResolutionWarningReason.RESOURCE_FIELD_NOT_FOUND
        }
        return AndroidResourceOwnerResolution(packageName, reason)
    }

    fun resolvePackageName(
        runtimePackageName: String?,
        typeName: String?,
        entryName: String?,
        resourceId: Int?,
        ownerClassNames: List<String>,
        resourceFieldMatches: (resourcePackageName: String?, typeName: String?, entryName: String?, resourceId: Int?) -> Boolean
    ): String? {
        // Without a non-null id and non-blank type and entry names there is nothing to check, so
        // the runtime package is returned as is, and null stays null.
        if (runtimePackageName == null || typeName.isNullOrBlank() || entryName.isNullOrBlank() || resourceId == null) {
            return runtimePackageName
        }

        // Owners are tried in list order and each owner's packages longest first, so the most
        // specific matching package wins; the runtime package is skipped because it is already the
        // fallback.
        val matchedResourcePackageName = ownerClassNames
            .asSequence()
            .flatMap { ownerClassName -> candidateResourcePackages(ownerClassName).asSequence() }
            .distinct()
            .filterNot { candidate -> candidate == runtimePackageName }
            .firstOrNull { candidate ->
                resourceFieldMatches(candidate, typeName, entryName, resourceId)
            }

        return matchedResourcePackageName ?: runtimePackageName
    }

    // Returns the owner's package and its parent packages, longest first, keeping only those with at least two segments.
    private fun candidateResourcePackages(ownerClassName: String): List<String> {
        val packageName = ownerClassName.substringBeforeLast('.', "")
        if (packageName.isBlank()) return emptyList()

        val segments = packageName.split('.')
        // For an owner "a.b.c.Screen" this yields "a.b.c" then "a.b"; "a" is dropped by the
        // two-segment rule.
        return segments.indices
            .map { dropCount -> segments.take(segments.size - dropCount).joinToString(".") }
            .filter { candidatePackage -> candidatePackage.count { it == '.' } >= 1 }
    }
}
