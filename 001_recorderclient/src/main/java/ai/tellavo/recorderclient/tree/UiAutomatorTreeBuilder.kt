package ai.tellavo.recorderclient.tree

/**
 * Values ending in MS are milliseconds; 6 × 150 ms is 900 ms.
 */
private const val ROOT_RETRY_DELAY_MS = 150L
private const val ROOT_MAX_RETRIES = 6
private const val RECOVERY_GRACE_PERIOD_MS = 2000L
private const val RECOVERY_CHECK_INTERVAL_MS = 500L
