package online.galnonex.desktop.ui

/**
 * Internal, so the row actions and the Home screen share these three phases.
 */
internal enum class RowPhase { Idle, Launching, Stopping }
