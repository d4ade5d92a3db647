/*
 * Backs up three novel tables into a file chosen by URI and restores them from it, reporting
 * progress through two LiveData streams. On export, rows are loaded and turned into insert
 * statements, each paired with a label. The result is serialized to JSON, gzip-compressed and
 * AES-encrypted with a fresh key and IV, then wrapped with that key and IV in an EncryptedData
 * JSON that is written out. Import runs the same path backwards and executes each statement only
 * after runBackupInsert accepts it.
 */
package app.download

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.util.CryptoUtils
import app.util.NovelDatabaseHelper
import com.apps.item.EncryptedData
import com.apps.trudio.viewmodel.ExportedSqlData
import com.apps.trudio.viewmodel.SqlWithNovelName
import com.google.gson.Gson
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the one database helper used for both the export reads and the import writes.
     */
    private val database: NovelDatabaseHelper = NovelDatabaseHelper(application)
    private val gson = Gson()
    
    /**
     * Only the view model writes to the mutable holder; observers see it through the read-only
     * exportStatus.
     */
    private val _exportStatus = MutableLiveData<ExportStatus>()
    val exportStatus: LiveData<ExportStatus> = _exportStatus
    
    private val _importStatus = MutableLiveData<ImportStatus>()
    val importStatus: LiveData<ImportStatus> = _importStatus

    fun exportData(uri: Uri) {
        // setValue applies at once because this call is made on the main thread, so observers see
        // Loading before any background work begins.
        _exportStatus.value = ExportStatus.Loading

        viewModelScope.launch {
            try {
                // All database reads and SQL generation run on the IO dispatcher, and the block's
                // result is the JSON string of the whole backup.
                val exportedJson = withContext(Dispatchers.IO) {
                    val favorite = database.loadNovels("fav_novel")
                    val recent = database.loadNovels("recent_novel")
                    val cache = database.loadNovels("cache_novel_full")
                    val migrationVersion = database.getMigrationVersion()

                    val favoriteSql = database.buildInsertStatements(favorite, "fav_novel")
                    val recentSql = database.buildInsertStatements(recent, "recent_novel")
                    // Rows read from cache_novel_full are written as inserts into "novel", so on
                    // import they must go to that table's prefix check.
                    val cacheSql = database.buildInsertStatements(cache, "novel")

                    // mapIndexed pairs each loaded row with the statement at the same index. A
                    // statement list shorter than its row list throws, and the catch below reports
                    // that as Error.
                    val exportedFavSql = favorite.mapIndexed { index, item ->
                        SqlWithNovelName(
                            sql = favoriteSql[index],
                            novelName = item.author
                        )
                    }
                    val exportedRecentSql = recent.mapIndexed { index, item ->
                        SqlWithNovelName(
                            sql = recentSql[index],
                            novelName = item.author
                        )
                    }
                    val exportedCacheSql = cache.mapIndexed { index, item ->
                        SqlWithNovelName(
                            sql = cacheSql[index],
                            novelName = item.author
                        )
                    }

                    // migrationVersion is stored with the data, but import only logs it.
                    val exportedData = ExportedSqlData(
                        favoriteNovels = exportedFavSql,
                        recentNovels = exportedRecentSql,
                        cachedNovels = exportedCacheSql,
                        migrationVersion = migrationVersion
                    )

                    gson.toJson(exportedData)
                }

                // Compress and encrypt off the IO dispatcher
                val encrypted = withContext(Dispatchers.Default) {
                    // Inside run, "this" is the compressed byte array, so the plain JSON is
                    // gzipped before it is encrypted.
                    CryptoUtils.gzipCompress(exportedJson.toByteArray()).run {
                        val aesKey = CryptoUtils.newAesKey()
                        val iv = CryptoUtils.newIv()
                        val encryptedBytes = CryptoUtils.aesEncrypt(this, aesKey, iv)

                        // The key bytes and the IV travel in the same JSON as the ciphertext.
                        // importData reads them back from the file to decrypt.
                        gson.toJson(
                            EncryptedData(
                                encryptedBytes,
                                aesKey.encoded,
                                iv.iv
                            )
                        )
                    }
                }

                withContext(Dispatchers.IO) {
                    // A null stream from the resolver is turned into an exception so that it ends
                    // in the Error branch rather than a silent Success.
                    getApplication<Application>().contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(encrypted.toByteArray())
                    } ?: throw Exception("Failed to open output stream")
                }

                _exportStatus.postValue(ExportStatus.Success)

            } catch (e: Exception) {
                Log.e("SettingsViewModel", "Error exporting data", e)
                // A null exception message becomes "Unknown error", so Error always carries text.
                _exportStatus.postValue(ExportStatus.Error(e.message ?: "Unknown error"))
            }
        }
    }
    
    fun importData(uri: Uri) {
        Log.d("SettingsViewModel", "Starting import process")
        // Set synchronously, like export, so Loading comes before any posted Progress value.
        _importStatus.value = ImportStatus.Loading
        
        viewModelScope.launch {
            try {
                val decryptedSql = withContext(Dispatchers.IO) {
                    Log.d("SettingsViewModel", "Reading and decrypting file")
                    val fileBytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { inputStream ->
                        inputStream.readBytes()
                    } ?: throw Exception("Failed to open input stream")
                    // The file bytes are decoded as UTF-8 because export wrote the JSON with the
                    // platform default encoding of toByteArray.
                    val encryptedData = gson.fromJson(String(fileBytes, Charsets.UTF_8), EncryptedData::class.java)
                    
                    val aesKey = SecretKeySpec(encryptedData.key, "AES")
                    val iv = IvParameterSpec(encryptedData.iv)
                    
                    // These steps undo export in reverse order: decrypt first, then gunzip, then
                    // decode the bytes back to the JSON text.
                    CryptoUtils.gzipDecompress(CryptoUtils.aesDecrypt(encryptedData.data, aesKey, iv))
                        .toString(Charsets.UTF_8)
                }

                withContext(Dispatchers.IO) {
                    // Parse the JSON into ExportedSqlData
                    val jsonData = gson.fromJson(decryptedSql, ExportedSqlData::class.java)

                    Log.d(
                        "SettingsViewModel",
                        "Imported data migration version: ${jsonData.migrationVersion}"
                    )

                    // Import data
                    val favoriteNovels = jsonData.favoriteNovels
                    val recentNovels = jsonData.recentNovels
                    val cachedNovels = jsonData.cachedNovels
                    // Example: 2 favorites, 3 recent and 5 cached give a total of 10, and the
                    // third Progress value is current 3 labelled "Recent: …".
                    val totalItems = favoriteNovels.size + recentNovels.size + cachedNovels.size
                    var processedItems = 0

                    // Import favorite novels
                    Log.d("SettingsViewModel", "Importing favorite novels")
                    // The lists are processed in a fixed order: favorites, then recent, then
                    // cached. A rejected or failing statement stops the whole import, and nothing
                    // here wraps the loop in a transaction, so statements already run are left in
                    // place.
                    favoriteNovels.forEach { novelWithName ->
                        runBackupInsert(novelWithName.sql, "fav_novel")
                        // The counter is shared across all three loops, so current rises from 1 up
                        // to the total.
                        processedItems++
                        _importStatus.postValue(
                            ImportStatus.Progress(
                                current = processedItems,
                                total = totalItems,
                                currentNovel = "Fav: ${novelWithName.novelName}"
                            )
                        )
                    }

                    // Import recent novels
                    Log.d("SettingsViewModel", "Importing recent novels")
                    recentNovels.forEach { novelWithName ->
                        runBackupInsert(novelWithName.sql, "recent_novel")
                        processedItems++
                        _importStatus.postValue(
                            ImportStatus.Progress(
                                current = processedItems,
                                total = totalItems,
                                currentNovel = "Recent: ${novelWithName.novelName}"
                            )
                        )
                    }

                    // Import cached novels
                    Log.d("SettingsViewModel", "Importing cached novels")
                    cachedNovels.forEach { novelWithName ->
                        runBackupInsert(novelWithName.sql, "novel")
                        processedItems++
                        _importStatus.postValue(
                            ImportStatus.Progress(
                                current = processedItems,
                                total = totalItems,
                                currentNovel = "Cache: ${novelWithName.novelName}"
                            )
                        )
                    }
                }

                Log.d("SettingsViewModel", "Import process finished successfully")
                // Success is posted only after all three loops have finished without throwing.
                _importStatus.postValue(ImportStatus.Success)

            } catch (e: Exception) {
                Log.e("SettingsViewModel", "Error importing data", e)
                _importStatus.postValue(ImportStatus.Error(e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Runs one statement of a backup only when it is the insert that exportData writes for that
     * table, so a changed file cannot run other SQL against the app database.
     */
    private fun runBackupInsert(sql: String, table: String) {
        // The check compares exact text, including case and the single spaces, against the form
        // that exportData produces. Any other form, including a statement for a different table,
        // is rejected.
        if (!sql.startsWith("INSERT OR REPLACE INTO $table (")) {
            throw Exception("Not a backup statement for $table")
        }
        database.runSql(sql)
    }
}
