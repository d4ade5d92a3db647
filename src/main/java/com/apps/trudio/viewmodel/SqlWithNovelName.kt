package com.apps.trudio.viewmodel

// Data class cho SQL vá»›i tÃªn truyá»‡n
data class SqlWithNovelName(
    val sql: String,
    val novelName: String)
