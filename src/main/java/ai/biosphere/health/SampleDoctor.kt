package ai.biosphere.health

/**
 * A sample doctor for booking; equality compares all four fields, including order within times.
 */
internal data class SampleDoctor(
    val name: String,
    val specialty: String,
    val times: List<String>,
    val address: String,
)
