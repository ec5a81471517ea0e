package online.galnonex.desktop.ui

/**
 * Private, so these three phases are visible only inside this file.
 */
private enum class RowPhase { Idle, Launching, Stopping }
