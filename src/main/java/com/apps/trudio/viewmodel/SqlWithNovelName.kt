package com.apps.trudio.viewmodel

// Data class cho SQL với tên truyện
data class SqlWithNovelName(
    val sql: String,
    val novelName: String)
