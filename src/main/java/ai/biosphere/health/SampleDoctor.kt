package ai.biosphere.health

/**
 * File-private; equality compares all four fields, including order within times.
 */
private data class SampleDoctor(
    val name: String,
    val specialty: String,
    val times: List<String>,
    val address: String,
)
