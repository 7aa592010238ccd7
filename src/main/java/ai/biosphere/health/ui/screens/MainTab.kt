/*
 * Five tab identifiers; their declaration order fixes each entry's ordinal.
 */
package ai.biosphere.health.ui.screens

internal enum class MainTab { DASHBOARD, SMART_BAND, AI, CLINIC, PREVENTION }
