package com.apps.trudio.viewmodel

// Định nghĩa ExportedSqlData
data class ExportedSqlData(
    val favoriteNovels: List<SqlWithNovelName>,
    val recentNovels: List<SqlWithNovelName>,
    val cachedNovels: List<SqlWithNovelName>,
    val migrationVersion: Int
)
