/*
 * Orders clinic appointments by ascending startsAt, and compareValues ranks a null before any
 * value.
 */
package ai.biosphere.health.viewmodel

import ai.biosphere.health.model.ClinicAppointment
import java.util.Comparator

internal class ClinicAppointmentStartsAtComparator : Comparator<ClinicAppointment> {
    override fun compare(a: ClinicAppointment, b: ClinicAppointment): Int = compareValues(a.startsAt, b.startsAt)
}
