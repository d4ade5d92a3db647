/*
 * Export states: two singletons plus an Error carrying the failure's message.
 */
package app.download

/**
 * State of SettingsViewModel.exportData.
 */
sealed class ExportStatus {
    object Loading : ExportStatus()
    object Success : ExportStatus()
    data class Error(val message: String) : ExportStatus()
}
