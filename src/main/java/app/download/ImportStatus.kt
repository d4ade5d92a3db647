package app.download

/**
 * State of SettingsViewModel.importData; Progress is posted after each imported statement.
 */
sealed class ImportStatus {
    object Loading : ImportStatus()
    /**
     * current counts statements done out of total, e.g. Progress(3, 10, ...) after the third.
     */
    data class Progress(val current: Int, val total: Int, val currentNovel: String) : ImportStatus()
    object Success : ImportStatus()
    data class Error(val message: String) : ImportStatus()
}
