/*
 * Keeps a branch-scoped offline copy of POS data in an SQLCipher database for a Capacitor WebView:
 * catalog snapshots, the cached bootstrap settings, offline login credentials and an outbox of
 * pending events. Every plugin method goes through openDb, which opens the encrypted file once,
 * with a passphrase generated on first use and kept in shared preferences, and creates the tables.
 * saveBootstrap replaces each branch's catalog tables wholesale inside one transaction, and the
 * get and query methods hand back the stored JSON payload column. Outbox events are queued with a
 * caller-supplied sequence and hash chain, read in sequence order, and then marked SYNCED or put
 * back to PENDING by the JS side.
 */
package com.talrotra.pos.plugins

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android-local SQLite cache for the POS WebView.
 */
@CapacitorPlugin(name = "VokeLocalDb")
class VokeLocalDbPlugin : Plugin() {
    /**
     * Cached handle shared by all methods; it stays null until openDb first runs, and after that
     * the same connection is reused for the plugin's lifetime.
     */
    private var db: SQLiteDatabase? = null

    override fun load() {
        super.load()
        // Opening at load creates the file, the key and the tables up front, so later JS calls
        // only reuse the cached handle.
        openDb()
    }

    /**
     * Reports ready only when this branch has at least one product and at least one login session
     * exists for any store. Offline selling needs the first and offline sign-in needs the second.
     * A missing or blank branchId is treated as "default", as in every branch-scoped method.
     */
    @PluginMethod
    fun getOfflineReadiness(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        val database = openDb()
        call.resolve(
            JSObject()
                .put("available", true)
                .put("ready", count(database, "catalog_products", branchId) > 0 && count(database, "login_sessions", null) > 0)
                .put("dbPath", dbPath().absolutePath)
                .put(
                    "counts",
                    JSObject()
                        .put("products", count(database, "catalog_products", branchId))
                        .put("categories", count(database, "catalog_categories", branchId))
                        .put("productOptions", count(database, "product_options", branchId))
                        .put("customers", count(database, "customers", branchId))
                        .put("paymentMethods", count(database, "payment_methods", branchId))
                        .put("pendingEvents", pendingCount(database)),
                ),
        )
    }

    /**
     * All five catalog tables for the branch are wiped and refilled, and the whole bootstrap
     * object is stored as the settings row, inside one transaction. If any statement throws,
     * endTransaction runs without setTransactionSuccessful, so everything rolls back and the
     * earlier snapshot survives. The branch comes from the call's branchId, then data.branch.id,
     * then "default".
     */
    @PluginMethod
    fun saveBootstrap(call: PluginCall) {
        val data = call.getObject("data") ?: JSObject()
        val branchId = safeBranch(call.getString("branchId") ?: data.optJSONObject("branch")?.optString("id"))
        val database = openDb()
        database.beginTransaction()
        try {
            replaceRows(database, "catalog_products", branchId, data.optJSONArray("products") ?: JSONArray())
            replaceRows(database, "catalog_categories", branchId, data.optJSONArray("categories") ?: JSONArray())
            replaceRows(database, "product_options", branchId, data.optJSONArray("productOptions") ?: JSONArray())
            replaceRows(database, "customers", branchId, data.optJSONArray("customers") ?: JSONArray())
            replaceRows(database, "payment_methods", branchId, data.optJSONArray("paymentMethods") ?: JSONArray())
            // Keyed by (branchId, "bootstrap"), so each save overwrites the previous snapshot;
            // getBootstrapSettings reads it back.
            database.execSQL(
                "INSERT OR REPLACE INTO settings(branchId, key, payload, updatedAt) VALUES(?, ?, ?, ?)",
                arrayOf(branchId, "bootstrap", data.toString(), now()),
            )
            database.setTransactionSuccessful()
            // Resolve sits inside the try after every write, so an exception skips it and
            // propagates once the rollback has run.
            call.resolve(JSObject().put("ok", true).put("branchId", branchId))
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns every stored product payload for the branch in id order, including deleted ones;
     * queryCatalogProducts is the variant that filters out deleted rows and pages the result.
     */
    @PluginMethod
    fun getCatalogProducts(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        call.resolve(JSObject().put("items", rowsToArray(queryRows("catalog_products", branchId))))
    }

    @PluginMethod
    fun getCatalogCategories(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        call.resolve(JSObject().put("items", rowsToArray(queryRows("catalog_categories", branchId))))
    }

    /**
     * Options come back for the whole branch; productId is stored as a column but is not used to
     * filter here.
     */
    @PluginMethod
    fun getProductOptions(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        call.resolve(JSObject().put("items", rowsToArray(queryRows("product_options", branchId))))
    }

    @PluginMethod
    fun getCustomers(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        call.resolve(JSObject().put("items", rowsToArray(queryRows("customers", branchId))))
    }

    @PluginMethod
    fun getPaymentMethods(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        call.resolve(JSObject().put("items", rowsToArray(queryRows("payment_methods", branchId))))
    }

    /**
     * Pulls the settings section out of the stored bootstrap blob, preferring businessSettings,
     * then settings, then an empty object. A result of cached:false with empty settings means no
     * bootstrap has been saved for this branch.
     */
    @PluginMethod
    fun getBootstrapSettings(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        openDb().rawQuery("SELECT payload, updatedAt FROM settings WHERE branchId = ? AND key = 'bootstrap' LIMIT 1", arrayOf(branchId)).use { c ->
            if (!c.moveToFirst()) {
                call.resolve(JSObject().put("settings", JSObject()).put("cached", false))
                // Returning from inside use still closes the cursor, because use closes it in a
                // finally block.
                return
            }
            val payload = JSObject(c.getString(0))
            val settings = payload.optJSONObject("businessSettings") ?: payload.optJSONObject("settings") ?: JSObject()
            call.resolve(JSObject().put("settings", settings).put("updatedAt", c.getString(1)).put("cached", true))
        }
    }

    /**
     * Builds one WHERE clause that both the count query and the page query share, so total matches
     * the filtered set. The limit is clamped to 1..300 and the page to at least 1. Example: limit
     * 50 and page 3 give offset 100, which returns rows 101–150 in name order. The search text is
     * lower-cased and matched as a substring against name, sku, barcode and the raw JSON payload.
     */
    @PluginMethod
    fun queryCatalogProducts(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        val search = (call.getString("search") ?: "").trim().lowercase(Locale.ROOT)
        val categoryId = call.getString("categoryId")
        val limit = (call.getInt("limit") ?: 100).coerceIn(1, 300)
        val page = (call.getInt("page") ?: 1).coerceAtLeast(1)
        val offset = (page - 1) * limit
        val args = mutableListOf<String>(branchId)
        // A row counts as deleted when deletedAt is non-empty; replaceRows stores null there when
        // the source field is missing or JSON null.
        val where = mutableListOf("branchId = ?", "(deletedAt IS NULL OR deletedAt = '')")
        if (!categoryId.isNullOrBlank()) {
            where.add("categoryId = ?")
            args.add(categoryId)
        }
        if (search.isNotBlank()) {
            where.add("(LOWER(name) LIKE ? OR LOWER(sku) LIKE ? OR LOWER(barcode) LIKE ? OR LOWER(payload) LIKE ?)")
            // Adds one bound copy of the pattern for each of the four LIKE placeholders, in clause
            // order.
            repeat(4) { args.add("%$search%") }
        }
        val clause = where.joinToString(" AND ")
        val database = openDb()
        // Total counts every match regardless of paging, so the caller can work out the number of
        // pages.
        val total = useAndGetInt(database.rawQuery("SELECT COUNT(*) FROM catalog_products WHERE $clause", args.toTypedArray()))
        val rows = useRows(
            openDb().rawQuery(
                "SELECT payload FROM catalog_products WHERE $clause ORDER BY name COLLATE NOCASE ASC LIMIT ? OFFSET ?",
                (args + listOf(limit.toString(), offset.toString())).toTypedArray(),
            ),
        )
        call.resolve(JSObject().put("items", rowsToArray(rows)).put("total", total).put("page", page).put("limit", limit).put("cached", true))
    }

    /**
     * Stores credentials for offline sign-in: a fresh random salt on every save, the PBKDF2 string
     * from passwordHash, and the full login response. The store code is trimmed and upper-cased so
     * later lookups ignore case and spacing. A blank store code, user or password rejects the
     * call. The branch recorded is the user's default branch, or else the first one listed.
     */
    @PluginMethod
    fun saveOfflineLoginSession(call: PluginCall) {
        val storeCode = (call.getString("storeCode") ?: "").trim().uppercase(Locale.ROOT)
        val userId = call.getString("userId") ?: ""
        val password = call.getString("password") ?: ""
        val loginData = call.getObject("loginData") ?: JSObject()
        if (storeCode.isBlank() || userId.isBlank() || password.isBlank()) return call.reject("INVALID_LOGIN_SESSION")
        val salt = UUID.randomUUID().toString()
        val hash = passwordHash(salt, password)
        val branch = firstBranch(loginData)
        val user = loginData.optJSONObject("user") ?: JSObject()
        // INSERT OR REPLACE on (storeCode, userId) means a repeat login for the same user
        // overwrites the previous salt and hash.
        openDb().execSQL(
            "INSERT OR REPLACE INTO login_sessions\n(storeCode, userId, branchId, branchName, userName, role, passwordSalt, passwordHash, sessionPayload, updatedAt)\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf(
                storeCode,
                userId,
                branch.optString("id"),
                branch.optString("name"),
                user.optString("name"),
                user.optString("role"),
                salt,
                hash,
                loginData.toString(),
                now(),
            ),
        )
        call.resolve(JSObject().put("ok", true))
    }

    /**
     * Lists every cached user for the store code, sorted by name, so a login screen can offer them
     * offline. An unknown store returns an empty list with blank branch id and name.
     */
    @PluginMethod
    fun getOfflineBranchUsers(call: PluginCall) {
        val storeCode = (call.getString("storeCode") ?: "").trim().uppercase(Locale.ROOT)
        var branchId = ""
        var branchName = ""
        val users = JSArray()
        openDb().rawQuery(
            "SELECT branchId, branchName, userId, userName, role FROM login_sessions WHERE storeCode = ? ORDER BY userName ASC",
            arrayOf(storeCode),
        ).use { c ->
            while (c.moveToNext()) {
                // The branch reported is the last non-null one seen across the rows
                c.getString(0)?.let { branchId = it }
                c.getString(1)?.let { branchName = it }
                users.put(JSObject().put("id", c.getString(2)).put("name", c.getString(3)).put("role", c.getString(4)))
            }
        }
        call.resolve(JSObject().put("branch", JSObject().put("id", branchId).put("name", branchName)).put("users", users))
    }

    /**
     * An unknown user and a wrong password both resolve ok:false, so the caller cannot tell the
     * two apart. On success it returns the login data saved by saveOfflineLoginSession.
     */
    @PluginMethod
    fun validateOfflineLogin(call: PluginCall) {
        val storeCode = (call.getString("storeCode") ?: "").trim().uppercase(Locale.ROOT)
        val userId = call.getString("userId") ?: ""
        val password = call.getString("password") ?: ""
        openDb().rawQuery(
            "SELECT passwordSalt, passwordHash, sessionPayload FROM login_sessions WHERE storeCode = ? AND userId = ? LIMIT 1",
            arrayOf(storeCode, userId),
        ).use { c ->
            if (!c.moveToFirst()) return call.resolve(JSObject().put("ok", false))
            val salt = c.getString(0)
            val expected = c.getString(1)
            if (!passwordMatches(salt, password, expected)) return call.resolve(JSObject().put("ok", false))
            val sessionPayload = c.getString(2)
            // A stored hash without the pbkdf2 prefix was matched through the legacy sha256 path.
            // It is rewritten in PBKDF2 form with the same salt, so later checks for this user
            // take the PBKDF2 path.
            if (!expected.startsWith("pbkdf2_sha256\$")) {
                openDb().execSQL(
                    "UPDATE login_sessions SET passwordHash = ? WHERE storeCode = ? AND userId = ?",
                    arrayOf(passwordHash(salt, password), storeCode, userId),
                )
            }
            call.resolve(JSObject().put("ok", true).put("loginData", JSObject(sessionPayload)))
        }
    }

    /**
     * Finds the highest sequence this branch and device have queued, whatever its status, and
     * returns that value plus one together with that event's eventHash, so the caller can chain
     * the next event. Example: a last queued sequence of 7 gives sequence 8 with event 7's hash,
     * and no rows gives 1 and null.
     */
    @PluginMethod
    fun getNextSequence(call: PluginCall) {
        val branchId = safeBranch(call.getString("branchId"))
        val deviceFingerprint = call.getString("deviceFingerprint") ?: ""
        openDb().rawQuery(
            "SELECT sequence, eventHash FROM outbox_events WHERE branchId = ? AND deviceFingerprint = ? ORDER BY sequence DESC LIMIT 1",
            arrayOf(branchId, deviceFingerprint),
        ).use { c ->
            if (!c.moveToFirst()) return call.resolve(JSObject().put("sequence", 1).put("previousHash", JSONObject.NULL))
            call.resolve(JSObject().put("sequence", c.getInt(0) + 1).put("previousHash", c.getString(1)))
        }
    }

    /**
     * Stores the event as PENDING with the sequence and hashes the caller computed; nothing here
     * recomputes or checks them. Reusing an eventId replaces the whole row, which resets the
     * status to PENDING and clears lastError and syncedAt. Missing type fields default to a
     * created sale.
     */
    @PluginMethod
    fun queueOutboxEvent(call: PluginCall) {
        val eventId = call.getString("eventId") ?: ""
        val branchId = safeBranch(call.getString("branchId"))
        if (eventId.isBlank()) return call.reject("EVENT_ID_REQUIRED")
        val payload = call.getObject("payload") ?: JSObject()
        openDb().execSQL(
            "INSERT OR REPLACE INTO outbox_events\n(eventId, branchId, userId, deviceFingerprint, deviceCode, sequence, eventType, entityType, operation, payload, payloadHash, previousHash, eventHash, status, clientCreatedAt, updatedAt)\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?, ?)",
            arrayOf(
                eventId,
                branchId,
                call.getString("userId"),
                call.getString("deviceFingerprint"),
                call.getString("deviceCode"),
                call.getInt("sequence") ?: 1,
                call.getString("eventType") ?: "SALE_CREATED",
                call.getString("entityType") ?: "Sale",
                call.getString("operation") ?: "CREATE",
                payload.toString(),
                call.getString("payloadHash"),
                call.getString("previousHash"),
                call.getString("eventHash"),
                call.getString("clientCreatedAt") ?: now(),
                now(),
            ),
        )
        call.resolve(JSObject().put("ok", true).put("eventId", eventId))
    }

    /**
     * Returns up to limit pending events (default 50, clamped to 1..100), lowest sequence first
     * across all branches and devices. Each payload is parsed back into an object.
     */
    @PluginMethod
    fun getPendingOutboxEvents(call: PluginCall) {
        val limit = (call.getInt("limit") ?: 50).coerceIn(1, 100)
        val rows = JSArray()
        openDb().rawQuery(
            "SELECT eventId, branchId, userId, deviceFingerprint, deviceCode, sequence, eventType, entityType, operation, payload, payloadHash, previousHash, eventHash, clientCreatedAt FROM outbox_events WHERE status = 'PENDING' ORDER BY sequence ASC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                rows.put(
                    JSObject()
                        .put("eventId", c.getString(0))
                        .put("branchId", c.getString(1))
                        .put("userId", c.getString(2))
                        .put("deviceFingerprint", c.getString(3))
                        .put("deviceCode", c.getString(4))
                        .put("sequence", c.getInt(5))
                        .put("eventType", c.getString(6))
                        .put("entityType", c.getString(7))
                        .put("operation", c.getString(8))
                        .put("payload", JSObject(c.getString(9)))
                        .put("payloadHash", c.getString(10))
                        .put("previousHash", c.getString(11))
                        .put("eventHash", c.getString(12))
                        .put("clientCreatedAt", c.getString(13)),
                )
            }
        }
        call.resolve(JSObject().put("items", rows))
    }

    @PluginMethod
    fun markOutboxEventSynced(call: PluginCall) {
        // Moving to SYNCED stamps syncedAt and clears lastError.
        markOutbox(call.getString("eventId"), "SYNCED", null)
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun markOutboxEventFailed(call: PluginCall) {
        // A failed sync puts the event back to PENDING with the error text, so the next
        // getPendingOutboxEvents call returns it again.
        markOutbox(call.getString("eventId"), "PENDING", call.getString("error"))
        call.resolve(JSObject().put("ok", true))
    }

    /**
     * loadLibs must run before the first SQLCipher open. The passphrase from dbKey opens the
     * existing file or creates a new encrypted one. createTables uses IF NOT EXISTS, so running it
     * against an existing file leaves its data in place.
     */
    private fun openDb(): SQLiteDatabase {
        db?.let { return it }
        SQLiteDatabase.loadLibs(context)
        val database = SQLiteDatabase.openOrCreateDatabase(dbPath(), dbKey(), null)
        createTables(database)
        db = database
        return database
    }

    private fun dbPath(): File = File(context.filesDir, "vokepos_android_local.db")

    /**
     * Returns the stored passphrase, or on first use builds one from two random UUIDs and stores
     * it. The key has to stay the same across launches, because a different key cannot open the
     * existing database file.
     */
    private fun dbKey(): String {
        val prefs = securePrefs()
        val existing = prefs.getString("dbKey", null)
        if (!existing.isNullOrBlank()) return existing
        val generated = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value for this process.
        prefs.edit().putString("dbKey", generated).apply()
        return generated
    }

    /**
     * Uses encrypted preferences backed by an AES-256-GCM master key. If creating them throws, it
     * falls back to a separate ordinary private preferences file, and a key stored in one file is
     * not visible in the other.
     */
    private fun securePrefs(): SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "vokepos_android_db",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        context.getSharedPreferences("vokepos_android_db_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Every cached table keys its rows by branch plus id, so several branches can sit side by
     * side. The two indexes serve the branch-scoped product search and the scan for pending events
     * in sequence order.
     */
    private fun createTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_products(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, sku TEXT, barcode TEXT, categoryId TEXT, isActive INTEGER DEFAULT 1, deletedAt TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_categories(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS product_options(branchId TEXT NOT NULL, id TEXT NOT NULL, productId TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS customers(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, phone TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS payment_methods(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(branchId TEXT NOT NULL, key TEXT NOT NULL, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, key))")
        db.execSQL("CREATE TABLE IF NOT EXISTS login_sessions(storeCode TEXT NOT NULL, userId TEXT NOT NULL, branchId TEXT, branchName TEXT, userName TEXT, role TEXT, passwordSalt TEXT NOT NULL, passwordHash TEXT NOT NULL, sessionPayload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(storeCode, userId))")
        db.execSQL("CREATE TABLE IF NOT EXISTS outbox_events(eventId TEXT PRIMARY KEY, branchId TEXT NOT NULL, userId TEXT, deviceFingerprint TEXT NOT NULL, deviceCode TEXT, sequence INTEGER NOT NULL, eventType TEXT NOT NULL, entityType TEXT NOT NULL, operation TEXT NOT NULL, payload TEXT NOT NULL, payloadHash TEXT NOT NULL, previousHash TEXT, eventHash TEXT NOT NULL, status TEXT DEFAULT 'PENDING', retryCount INTEGER DEFAULT 0, lastError TEXT, clientCreatedAt TEXT NOT NULL, syncedAt TEXT, updatedAt TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_products_search ON catalog_products(branchId, name, barcode, sku)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_pending ON outbox_events(status, sequence)")
    }

    /**
     * First deletes every row of the branch, so items missing from the new array disappear. Items
     * that are not objects, or that lack a non-blank id, are skipped. The whole item JSON goes
     * into payload, and the readers return it unchanged.
     */
    private fun replaceRows(db: SQLiteDatabase, table: String, branchId: String, rows: JSONArray) {
        db.execSQL("DELETE FROM $table WHERE branchId = ?", arrayOf(branchId))
        for (i in 0 until rows.length()) {
            val item = rows.optJSONObject(i) ?: continue
            val id = item.optString("id", "")
            if (id.isBlank()) continue
            val updatedAt = now()
            val name = item.optString("name", "")
            // Products, options and customers get their own extra columns, and any other table
            // uses the shared (name, payload) layout. For products, isActive defaults to 1 when
            // absent, and deletedAt becomes null when the field is missing or JSON null.
            when (table) {
                "catalog_products" -> db.execSQL(
                    "INSERT OR REPLACE INTO catalog_products(branchId, id, name, sku, barcode, categoryId, isActive, deletedAt, payload, updatedAt) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(branchId, id, name, item.optString("sku"), item.optString("barcode"), item.optString("categoryId"), if (item.optBoolean("isActive", true)) 1 else 0, if (item.isNull("deletedAt")) null else item.optString("deletedAt"), item.toString(), updatedAt),
                )
                "product_options" -> db.execSQL(
                    "INSERT OR REPLACE INTO product_options(branchId, id, productId, payload, updatedAt) VALUES(?, ?, ?, ?, ?)",
                    arrayOf(branchId, id, item.optString("productId"), item.toString(), updatedAt),
                )
                "customers" -> db.execSQL(
                    "INSERT OR REPLACE INTO customers(branchId, id, name, phone, payload, updatedAt) VALUES(?, ?, ?, ?, ?, ?)",
                    arrayOf(branchId, id, name, item.optString("phone"), item.toString(), updatedAt),
                )
                else -> db.execSQL(
                    "INSERT OR REPLACE INTO $table(branchId, id, name, payload, updatedAt) VALUES(?, ?, ?, ?, ?)",
                    arrayOf(branchId, id, name, item.toString(), updatedAt),
                )
            }
        }
    }

    /**
     * The table name is interpolated rather than bound because SQL placeholders cannot stand for
     * identifiers; every caller passes a fixed table name.
     */
    private fun queryRows(table: String, branchId: String): List<JSONObject> {
        return useRows(openDb().rawQuery("SELECT payload FROM $table WHERE branchId = ? ORDER BY id ASC", arrayOf(branchId)))
    }

    private fun rowsToArray(rows: List<JSONObject>): JSArray {
        val out = JSArray()
        rows.forEach { out.put(it) }
        return out
    }

    /**
     * A null branchId counts the whole table; getOfflineReadiness uses this for login_sessions,
     * which is keyed by store rather than by branch.
     */
    private fun count(db: SQLiteDatabase, table: String, branchId: String?): Int {
        val cursor = if (branchId == null) db.rawQuery("SELECT COUNT(*) FROM $table", arrayOf<String>()) else db.rawQuery("SELECT COUNT(*) FROM $table WHERE branchId = ?", arrayOf(branchId))
        return useAndGetInt(cursor)
    }

    private fun pendingCount(db: SQLiteDatabase): Int = useAndGetInt(db.rawQuery("SELECT COUNT(*) FROM outbox_events WHERE status = 'PENDING'", arrayOf<String>()))

    /**
     * A null or blank id is ignored without error. The status is bound twice so the CASE can set
     * syncedAt to the current time only when moving to SYNCED; otherwise the old syncedAt is kept.
     */
    private fun markOutbox(eventId: String?, status: String, error: String?) {
        if (eventId.isNullOrBlank()) return
        openDb().execSQL(
            "UPDATE outbox_events SET status = ?, lastError = ?, syncedAt = CASE WHEN ? = 'SYNCED' THEN ? ELSE syncedAt END, updatedAt = ? WHERE eventId = ?",
            arrayOf(status, error, status, now(), now(), eventId),
        )
    }

    /**
     * Picks the first entry in user.branches flagged isDefault, or else the first entry, or else
     * an empty object whose optString gives empty id and name.
     */
    private fun firstBranch(loginData: JSONObject): JSONObject {
        val user = loginData.optJSONObject("user") ?: return JSObject()
        val branches = user.optJSONArray("branches") ?: return JSObject()
        for (i in 0 until branches.length()) {
            val branch = branches.optJSONObject(i)
            if (branch?.optBoolean("isDefault", false) == true) return branch
        }
        return branches.optJSONObject(0) ?: JSObject()
    }

    /**
     * Trims the id and maps null or blank to "default", so reads and writes agree on one key for
     * callers that send no branch. Example: " b1 " becomes "b1".
     */
    private fun safeBranch(branchId: String?): String = branchId?.trim().takeUnless { it.isNullOrBlank() } ?: "default"

    /**
     * Gives the current instant as ISO-8601 text in UTC.
     */
    private fun now(): String = Instant.now().toString()

    /**
     * Returns the lower-case hex of the UTF-8 SHA-256 digest; it is called only to check legacy
     * hashes of the form salt|password.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Produces "pbkdf2_sha256$<iterations>$<hex>" from a 256-bit PBKDF2-HMAC-SHA256 key. Recording
     * the iteration count lets passwordMatches check hashes made with a different count.
     * clearPassword runs in finally so the char copy is wiped even if the factory throws.
     */
    private fun passwordHash(salt: String, password: String, iterations: Int = 120_000): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), iterations, 256)
        try {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return "pbkdf2_sha256\$$iterations\$" + key.joinToString("") { "%02x".format(it) }
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * A value with three $-separated parts and the pbkdf2 tag is checked by rehashing with the
     * stored iteration count, and a non-numeric or non-positive count fails at once. Anything else
     * is treated as a legacy sha256 of salt|password. Both paths end in MessageDigest.isEqual over
     * the two strings' bytes.
     */
    private fun passwordMatches(salt: String, password: String, expected: String): Boolean {
        val parts = expected.split('$')
        val actual = if (parts.size == 3 && parts[0] == "pbkdf2_sha256") {
            val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
            passwordHash(salt, password, iterations)
        } else {
            sha256("$salt|$password")
        }
        return MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))
    }

    /**
     * Closes the cursor and returns the first column of the first row, or 0 when the result is
     * empty.
     */
    private fun useAndGetInt(cursor: Cursor): Int = cursor.use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Parses column 0 of each row as a JSON object and closes the cursor afterwards; a stored
     * payload that is not valid JSON makes the parse throw.
     */
    private fun useRows(cursor: Cursor): List<JSONObject> = cursor.use { c ->
        buildList {
            while (c.moveToNext()) add(JSONObject(c.getString(0)))
        }
    }
}
