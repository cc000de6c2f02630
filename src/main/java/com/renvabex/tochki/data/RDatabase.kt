/*
 * Wraps one app-wide SQLite helper around the "RData.db" file and adds query, schema and
 * statistics helpers on top. A synchronized singleton built from the application context hands out
 * the instance, and deleteDB drops both the file and that instance. Every query helper runs inside
 * use, which supplies the SQLiteDatabase receiver that rawQuery, compileStatement and execSQL are
 * called on. Schema changes go through transaction, so their statements commit together or not at
 * all.
 */
package com.renvabex.tochki.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.compareToVersion
import com.renvabex.tochki.util.firstWord
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.separateThousands
import java.io.File

class RDatabase(context: Context) : ManagedSQLiteOpenHelper(context, "RData.db", null, 1) {
	
	companion object {
		val LOG_TAG: String = className(this)
		
		const val DB_NAME = "RData.db"
		
		const val DB_VERSION: Int = 1
		
		private const val ONE_MEGABYTE = 1024 * 1024
		
		/**
		 * Synchronized so two threads can't each build a helper; the application context is kept
		 * so the singleton doesn't hold on to a short-lived caller context.
		 */
		@Synchronized
		fun getInstance(context: Context): RDatabase {
			if (dbInstance == null) {
				val contextApp = context.applicationContext
				
				dbInstance = RDatabase(contextApp)
			}
			return dbInstance!!
		}
		
		fun deleteDB(context: Context) {
			context.deleteDatabase(DB_NAME)
			
			// Clearing the instance makes the next getInstance build a fresh helper for the
			// recreated file.
			this.dbInstance = null
			
			Logs.i(LOG_TAG, "called deleteDB!")
		}
		
		/**
		 * Returns 0 when there is no application context yet or the file doesn't exist.
		 */
		val size: Long
			get() {
				val file = file
				
				return file?.takeIf { it.exists() }?.length() ?: 0
			}
		
		val isCriticalSize: Boolean
			get() {
				val size = size
				
				// 24 * 1048576 = 25165824 bytes; only a strictly larger file counts as critical.
				return (size > 24 * ONE_MEGABYTE) // 24 megabytes
			}
		
		val file: File?
			get() {
				val context = MainApplication.contextNullable
				return context?.getDatabasePath(DB_NAME)
			}
		
		private var dbInstance: RDatabase? = null
	}
	
	/**
	 * Asked once per helper instance and cached; an empty result row set gives "".
	 */
	val sqliteVersion: String by lazy {
		useSelect("SELECT sqlite_version()") {
			it.getString(0)
		} ?: ""
	}
	
	override fun onCreate(db: SQLiteDatabase) {
		RDataBaseHelper.initDB(db)
	}
	
	/**
	 * An upgrade reruns the same initialization as a fresh create.
	 */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		Log.d(LOG_TAG, "onUpgrade (old version = $oldVersion, new version = $newVersion).")
		RDataBaseHelper.initDB(db)
	}
	
	val isEmptyDB: Boolean
		get() = isEmptyTable("Providers") || isEmptyTable("Users")
	
	/**
	 * Reads only the first row; returns null when the query yields no rows, so callers can't tell
	 * that apart from get returning null.
	 */
	fun <R> useSelect(sql: String, selectionArgs: Array<String>? = null, get: (Cursor) -> R): R? {
		var res: R? = null
		
		use {
			val c = rawQuery(sql, selectionArgs)
			
			if (c.moveToNext()) {
				res = get(c)
			}
			
			c.close()
		}
		
		return res
	}
	
	/**
	 * Like useSelect, but returns element instead of null when there is no row.
	 */
	fun <R> useSelectDef(element: R, sql: String, selectionArgs: Array<String>? = null, get: (Cursor) -> R): R {
		var res: R = element
		
		use {
			val c = rawQuery(sql, selectionArgs)
			
			if (c.moveToNext()) {
				res = get(c)
			}
			
			c.close()
		}
		
		return res
	}
	
	fun useIsExists(sql: String): Boolean {
		var res = false
		
		use {
			val c = rawQuery(sql, null)
			
			if (c.moveToNext()) {
				res = true
			}
			
			c.close()
		}
		
		return res
	}
	
	fun useIsNotExists(sql: String): Boolean {
		return !useIsExists(sql)
	}
	
	/**
	 * Calls get once per row, in cursor order, with the cursor already positioned on that row.
	 */
	fun useForEach(sql: String, selectionArgs: Array<String>? = null, get: (Cursor) -> Unit) {
		use {
			val c = rawQuery(sql, selectionArgs)
			
			while (c.moveToNext()) {
				get(c)
			}
			
			c.close()
		}
	}
	
	fun <T> useList(sql: String, selectionArgs: Array<String>? = null, get: (Cursor) -> T): List<T> {
		val lst: MutableList<T> = ArrayList()
		
		use {
			val c = rawQuery(sql, selectionArgs)
			
			while (c.moveToNext()) {
				lst.add(get(c))
			}
			
			c.close()
		}
		
		return lst
	}
	
	/**
	 * Rows for which get returns null are dropped, so the list can be shorter than the result set.
	 */
	fun <T> useListSkipNulls(sql: String, selectionArgs: Array<String>? = null, get: (Cursor) -> T?): List<T> {
		val lst: MutableList<T> = ArrayList()
		
		use {
			val c = rawQuery(sql, selectionArgs)
			
			while (c.moveToNext()) {
				val data = get(c)
				if (data != null) {
					lst.add(data)
				}
			}
			
			c.close()
		}
		
		return lst
	}
	
	fun getMaxLongValue(table: String, field: String): Long {
		// Sorting descending and taking one row yields the largest value; an empty table yields
		// the default 0.
		return useSelectDef(0L, "SELECT $field FROM $table ORDER by $field DESC LIMIT 1") {
			it.getLong(0)
		}
	}
	
	fun isEmptyTable(table: String): Boolean {
		var count: Long = 0
		
		use {
			// count(*) always returns a single row, so LIMIT 1 doesn't change the result.
			val sql = "SELECT count(*) FROM $table LIMIT 1"
			
			val compileStatement = compileStatement(sql)
			count = compileStatement.simpleQueryForLong()
			compileStatement.close()
		}
		
		return (count == 0L)
	}
	
	fun useSelectCount(table: String): Long {
		var count: Long = 0
		
		this.use {
			val sql = "SELECT count(*) FROM $table";
			
			val compileStatement = compileStatement(sql)
			count = compileStatement.simpleQueryForLong()
			compileStatement.close()
		}
		return count
	}
	
	fun isRowExists(table: String, where: String, args: Array<String>): Boolean {
		// Values in args fill the ? placeholders in where.
		val count = useSelectDef(0, "SELECT count(*) FROM $table WHERE $where LIMIT 1", args) {
			it.getInt(0)
		}
		
		return (count > 0)
	}
	
	fun isRowExists(table: String, where: String): Boolean {
		// Any returned row means a match; no row leaves the default false.
		return useSelectDef(false, "SELECT rowid FROM $table WHERE $where LIMIT 1") {
			true
		}
	}
	
	fun isTableExists(tableName: String): Boolean {
		var res = false
		
		val sql: String = "SELECT rowid FROM sqlite_master WHERE tbl_name LIKE '$tableName'"
		
		res = useSelectDef(false, sql) {
			true
		}
		
		return res
	}
	
	fun renameTable(oldName: String, newName: String) {
		transaction {
			val sql: String = "ALTER TABLE $oldName RENAME TO $newName"
			
			execSQL(sql)
		}
	}
	
	fun renameColumn(table: String, oldName: String, newName: String): Boolean {
		// RENAME COLUMN arrived in SQLite 3.25.0, so older engines get false and no statement is
		// run.
		if (sqliteVersion.compareToVersion("3.25.0") < 0) {
			Logs.e(LOG_TAG,
					"renameColumn(table $table: from $oldName to $newName): old SQLite version ($sqliteVersion)! Need >= '3.25.0'!")
			return false;
		}
		
		transaction {
			val sql = "ALTER TABLE $table RENAME COLUMN $oldName TO $newName"
			
			execSQL(sql)
		}
		
		return true;
	}
	
	fun dropTable(tableName: String) {
		val sql: String = "DROP TABLE IF EXISTS $tableName";
		
		transaction {
			execSQL(sql)
		}
	}
	
	fun getStat(maxTablesNumber: Int): String {
		data class TableData(val name: String, val count: Long)
		
		val namesTables = mutableListOf<String>();
		
		use {
			val sql = "SELECT tbl_name FROM sqlite_master WHERE type = 'table'"
			
			val cursor: Cursor = rawQuery(sql, null)
			
			while (cursor.moveToNext()) {
				namesTables.add(cursor.getString(0))
			}
			
			cursor.close()
		}
		
		val tableCounts = mutableListOf<TableData>();
		
		namesTables.forEach {
			val count = useSelectCount(it)
			tableCounts.add(TableData(it, count))
		}
		
		if (tableCounts.size > 1) {
			// Largest tables come first, so the cap keeps the busiest ones.
			tableCounts.sortByDescending { it.count }
		}
		
		val count = minOf(maxTablesNumber - 1, tableCounts.lastIndex)
		
		return buildString {
			for (i in 0..count) {
				val data = tableCounts[i];
				
				val name = data.name
				val countDigitStr = data.count.separateThousands
				
				append(name).append(": ").append(countDigitStr).append("\n");
			}
		}
	}
	
	private fun isIndexExists(table: String, index: String): Boolean {
		val sql = "SELECT rowid FROM sqlite_master " +
				"WHERE type LIKE 'index' AND tbl_name LIKE '$table' AND name LIKE '$index'"
		
		return useSelectDef(false, sql) {
			true
		}
	}
	
	fun createIndexIfMissing(table: String, index: String, columns: String) {
		if (isIndexExists(table, index).not()) {
			transaction {
				val sql = "CREATE INDEX $index ON $table ($columns)"
				
				execSQL(sql)
			}
		}
	}
	
	fun getColumnsNames(table: String, toLowerCase: Boolean = true): List<String> {
		val list = mutableListOf<String>()
		
		use {
			val sql = "PRAGMA table_info($table)"
			
			val c = rawQuery(sql, null)
			
			while (c.moveToNext()) {
				val columnName = if (toLowerCase) {
					c.getString(1).lowercase();
				} else {
					c.getString(1);
				}
				
				list.add(columnName)
			}
			c.close()
		}
		
		return list;
	}
	
	private fun isColumnExistsOldVerSQLite(table: String, column: String): Boolean {
		var isExists = false
		
		use {
			val sql = "PRAGMA table_info($table)"
			
			val c = rawQuery(sql, null)
			
			while (c.moveToNext()) {
				val columnName = c.getString(1)
				
				if (columnName.compareTo(column, ignoreCase = true) == 0) {
					isExists = true
					break
				}
			}
			
			c.close()
		}
		
		return isExists
	}
	
	fun isColumnExists(table: String, columnName: String): Boolean {
		// Both sides are lowercased, so the check ignores case.
		val columnsNames = getColumnsNames(table, true);
		
		return columnsNames.contains(columnName.lowercase())
	}
	
	/**
	 * Each entry goes whole after ADD, so it must be a full column definition. Its firstWord,
	 * lowercased, is matched against the lowercased existing names.
	 */
	fun addColumnsIfMissing(table: String, vararg columns: String) {
		val existingColumnsNames = getColumnsNames(table, true)
		
		val indexesMissing = mutableListOf<Int>()
		
		columns.indices.forEach { index ->
			val columnName = columns[index].firstWord.lowercase()
			
			if (!existingColumnsNames.contains(columnName)) {
				indexesMissing.add(index)
			}
		}
		
		// All missing columns are added in one transaction, so a failing definition leaves none of
		// them added.
		if (indexesMissing.isNotEmpty()) {
			transaction {
				indexesMissing.forEach { index ->
					val sql = "ALTER TABLE $table ADD ${columns[index]}"
					execSQL(sql)
				}
			}
		}
	}
	
	/**
	 * setTransactionSuccessful is reached only if f returns normally, so a thrown exception makes
	 * endTransaction roll back. The block's result is returned.
	 */
	fun <T> transaction(f: SQLiteDatabase.() -> T?): T? {
		return use {
			beginTransaction()
			
			try {
				val res = f(this)
				setTransactionSuccessful()
				res
			} finally {
				endTransaction();
			}
		}
	}
}
