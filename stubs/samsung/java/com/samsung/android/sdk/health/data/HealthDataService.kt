// Stand-in for the Samsung Health Data SDK (no registry serves it): only the members the app calls,
// answering from a data file in the app's storage, <filesDir>/samsung_health.json:
//   {"granted": ["HEART_RATE", "STEPS"],          READ permissions already given (data type names)
//    "grantOnRequest": ["SLEEP"],                 what the user allows when the app asks; the rest is denied
//    "points": [{"type": "HEART_RATE", "start": "2026-12-16T09:00:00Z", "end": "...", "HEART_RATE": 72},
//               {"type": "BLOOD_OXYGEN", "start": "...", "OXYGEN_SATURATION": 97},
//               {"type": "SLEEP", "start": "...", "end": "...", "DURATION": "PT7H30M"},
//               {"type": "BLOOD_PRESSURE", "start": "...", "SYSTOLIC": 121, "DIASTOLIC": 79},
//               {"type": "STEPS", "start": "...", "end": "...", "COUNT": 3200}]}
// Times are ISO-8601 instants; "end" is optional. Without the file Samsung Health is not installed.
package com.samsung.android.sdk.health.data

import android.content.Context
import java.io.File

object HealthDataService {
    /** The data file the stand-in reads; without it Samsung Health counts as not installed. */
    const val DATA_FILE = "samsung_health.json"

    fun getStore(context: Context): HealthDataStore {
        val file = File(context.filesDir, DATA_FILE)
        check(file.isFile) { "Samsung Health is not installed" }
        return FileHealthDataStore(file)
    }
}
