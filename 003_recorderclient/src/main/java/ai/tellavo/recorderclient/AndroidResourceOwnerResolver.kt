package ai.tellavo.recorderclient

object AndroidResourceOwnerResolver {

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
