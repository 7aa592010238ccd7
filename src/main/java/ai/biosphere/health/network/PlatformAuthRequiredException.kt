/*
 * Signals that account sign-in is needed, with a fixed message and no arguments.
 */
package ai.biosphere.health.network

class PlatformAuthRequiredException : Exception("BioSphere account sign-in is required")
