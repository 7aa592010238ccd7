/*
 * Record counts and source package names, with a total and a Samsung-source check.
 */
package ai.biosphere.health.data

data class HealthConnectDiagnostics(
    val recordCounts: Map<String, Int> = emptyMap(),
    val sourcePackages: List<String> = emptyList()
) {
    val totalRecords: Int get() = recordCounts.values.sum()
    val hasSamsungHealthSource: Boolean
        get() = sourcePackages.any {
            // The match ignores case.
            it.contains("shealth", true) || it.contains("samsung", true)
        }
}
