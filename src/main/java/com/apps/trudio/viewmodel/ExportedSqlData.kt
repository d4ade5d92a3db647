package com.apps.trudio.viewmodel

// Đá»‹nh nghÄ©a ExportedSqlData
data class ExportedSqlData(
    val favoriteNovels: List<SqlWithNovelName>,
    val recentNovels: List<SqlWithNovelName>,
    val cachedNovels: List<SqlWithNovelName>,
    val migrationVersion: Int
)
