package ai.biosphere.health.ui.screens

/**
 * Every label is a required non-null String with no default, so each copy set must supply all of
 * them. Being a data class, two sets with identical text compare equal.
 */
internal data class WatchVitalsCopy(
    val pageTitle: String,
    val pageSubtitle: String,
    val deviceTitle: String,
    val connected: String,
    val permissionNeeded: String,
    val updateRequired: String,
    val unavailable: String,
    val syncNow: String,
    val syncing: String,
    val allowAccess: String,
    val lastSync: String,
    val readingsTitle: String,
    val readingsSubtitle: String,
    val heartRate: String,
    val oxygen: String,
    val bloodPressure: String,
    val steps: String,
    val respiratoryRate: String,
    val sleep: String,
    val clinicalContextTitle: String,
    val clinicalContextBody: String,
    val cloudTitle: String,
    val cloudSynced: String,
    val cloudPending: String,
    val cloudError: String,
    val patientWeb: String,
    val mobileApp: String,
    val rawSignalsTitle: String,
    val rawSignalsBody: String,
    val connectedSource: String,
    val awaitingSdk: String,
    val permissionsTitle: String,
    val permissionsBody: String,
    val sourceLabel: String,
    val noData: String,
)
