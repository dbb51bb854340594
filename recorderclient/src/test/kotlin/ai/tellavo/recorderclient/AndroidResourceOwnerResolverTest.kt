/*
 * Checks which package the resolver reports as owning a resource. A fake field lookup stands in
 * for R classes: each test says which packages have the field "title" and with what value. Each
 * test then asserts the chosen package, whether the result is source-addressable, and the warning
 * reason.
 */
package ai.tellavo.recorderclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidResourceOwnerResolverTest {
    /** R fields that exist: package to resource id of entry "title". */
    private fun resolve(fields: Map<String, Int>, candidates: List<String>, related: List<String> = emptyList(), id: Int = 7) =
        AndroidResourceOwnerResolver.resolve("com.app", "id", "title", id, candidates, related) { pkg, _, _, resourceId ->
            when (fields[pkg]) {
                // A package missing from the map has no field. A package that is present matches
                // only when its value equals the id passed in, which is 7 by default.
                null -> ResourceFieldMatchResult.FIELD_NOT_FOUND
                resourceId -> ResourceFieldMatchResult.MATCH
                else -> ResourceFieldMatchResult.VALUE_MISMATCH
            }
        }

    @Test
    fun ownerPackageWithTheFieldWinsOverTheRuntimePackage() {
        // Only "com.app" and "com.lib.ui" have the field, yet the class's package is
        // "com.lib.ui.screen". The expected winner shows the resolver also tries the shorter
        // prefix "com.lib.ui", and prefers it over the runtime package.
        val resolution = resolve(mapOf("com.app" to 7, "com.lib.ui" to 7), listOf("com.lib.ui.screen.TitleView"))
        assertEquals("com.lib.ui", resolution.packageName)
        assertTrue(resolution.isSourceAddressable)
    }

    @Test
    fun relatedClassesAreTriedAfterTheViewsOwn() {
        // Both packages match, and the package from the view's own candidates wins over the one
        // from the related class.
        val resolution = resolve(mapOf("com.lib" to 7, "com.other" to 7), listOf("com.lib.Row"), related = listOf("com.other.Screen"))
        assertEquals("com.lib", resolution.packageName)
    }

    @Test
    fun runtimePackageIsKeptWhenOnlyItsFieldMatches() {
        // "com.lib" holds 8, not 7, so only the runtime package matches.
        val resolution = resolve(mapOf("com.app" to 7, "com.lib" to 8), listOf("com.lib.Row"))
        assertEquals("com.app", resolution.packageName)
        assertTrue(resolution.isSourceAddressable)
    }

    @Test
    fun noMatchingFieldGivesAWarning() {
        // Here "com.app" lacks the field and "com.lib" holds the wrong value, and the reason is
        // VALUE_MISMATCH. With no field in any package the reason is FIELD_NOT_FOUND.
        val mismatch = resolve(mapOf("com.lib" to 8), listOf("com.lib.Row"))
        assertEquals(ResourceResolutionWarningReason.RESOURCE_FIELD_VALUE_MISMATCH, mismatch.warningReason)
        assertFalse(mismatch.isSourceAddressable)

        assertEquals(ResourceResolutionWarningReason.RESOURCE_FIELD_NOT_FOUND, resolve(emptyMap(), listOf("com.lib.Row")).warningReason)
    }
}
