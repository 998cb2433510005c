/*
 * Writes each message to Logcat and, once init has supplied a context, appends it with a timestamp
 * to a text file in the app's files directory. Before init, messages reach Logcat only. Writing,
 * reading and clearing share one lock, so a trim never overlaps an append or a read.
 */
package ru.garroro.calls

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал приложения — текстовый файл на телефоне; при разрастании
 * обрезается до последних записей.
 */
object AppLog {
    private const val FILE = "journal.txt"
    private const val MAX_LINES = 800   // больше строк в большом файле — обрезаем до TRIM_TO
    private const val TRIM_TO = 600
    private const val TAG = "Atm"

    /**
     * SimpleDateFormat is not thread-safe, and it is only used inside the synchronized block.
     */
    private val fmt = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)
    private val lock = Any()
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        // Keeps the application context, and only the first call sets it.
        if (appContext == null) appContext = context.applicationContext
    }

    fun i(msg: String) = write("   ", msg)
    fun w(msg: String) = write("⚠ ", msg)
    fun e(msg: String, t: Throwable? = null) =
        write("✖ ", if (t == null) msg else "$msg: ${t::class.java.simpleName}: ${t.message}")

    /**
     * The level prefix also selects the Logcat priority, so i, w and e must pass exactly these
     * strings.
     */
    private fun write(level: String, msg: String) {
        when (level) {
            "⚠ " -> Log.w(TAG, msg)
            "✖ " -> Log.e(TAG, msg)
            else -> Log.i(TAG, msg)
        }
        val ctx = appContext ?: return
        synchronized(lock) {
            try {
                val f = File(ctx.filesDir, FILE)
                f.appendText(fmt.format(Date()) + " " + level + msg + "\n")
                // The file is read in full only after it passes 120,000 bytes. It is then trimmed
                // only if it also has more than 800 lines, so a large file made of few long lines
                // stays as it is.
                if (f.length() > 120_000) {
                    val lines = f.readLines()
                    if (lines.size > MAX_LINES) {
                        f.writeText(lines.takeLast(TRIM_TO).joinToString("\n", postfix = "\n"))
                    }
                }
            } catch (_: Exception) {
                // журнал не должен валить приложение, что бы там ни было
            }
        }
    }

    /** Весь журнал, свежие записи сверху. */
    fun read(context: Context): String = synchronized(lock) {
        try {
            val f = File(context.filesDir, FILE)
            // Lines are reversed so the newest entry comes first.
            if (!f.exists()) "Журнал пуст"
            else f.readLines().asReversed().joinToString("\n")
        } catch (e: Exception) {
            "Не удалось прочитать журнал: ${e.message}"
        }
    }

    fun clear(context: Context) = synchronized(lock) {
        try { File(context.filesDir, FILE).delete() } catch (_: Exception) {}
    }
}
