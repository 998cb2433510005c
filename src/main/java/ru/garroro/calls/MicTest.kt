/*
 * Tests microphone recording on a new thread. For each of two audio sources it records for
 * SECONDS, reads maxAmplitude every 250 ms and keeps the highest value. Both sources write to one
 * cache file, which each run overwrites and which is deleted at the end. A failure with one source
 * is noted in its report line, and the loop moves on to the next source. A verdict based on the
 * peak across both sources, followed by the per-source lines, is passed to onDone on the main
 * thread.
 */
package ru.garroro.calls

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Проверка записи: пишет короткий клип M4A с каждого источника микрофона
 * и смотрит максимальный уровень сигнала.
 */
object MicTest {

    private const val SECONDS = 8

    fun run(ctx: Context, onDone: (String) -> Unit) {
        AppLog.init(ctx)
        val out = File(ctx.cacheDir, "mictest.m4a")
        val mainH = Handler(Looper.getMainLooper())
        // Each source blocks for about 8 s of sleeps, so this must stay off the main thread.
        Thread {
            val parts = ArrayList<String>()
            var peak = 0
            for ((source, label) in listOf(
                MediaRecorder.AudioSource.MIC to "микрофон",
                MediaRecorder.AudioSource.VOICE_COMMUNICATION to "разговорный микрофон",
            )) {
                val rec: MediaRecorder = try {
                    // API 31 and later use the constructor that takes a Context. A construction
                    // failure skips the source, with nothing to release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
                } catch (e: Exception) {
                    parts.add("$label: не создать запись (${e.message})")
                    continue
                }
                try {
                    // MediaRecorder requires this order: source, format, encoder and file, then
                    // prepare and start. Calling these out of order throws.
                    rec.setAudioSource(source)
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    rec.setAudioSamplingRate(44100)
                    rec.setOutputFile(out.absolutePath)
                    rec.prepare()
                    rec.start()
                    // Читаем уровень всю запись и берём максимум.
                    var maxAmp = 0
                    // This gives 8 × 4 = 32 readings, 250 ms apart. Each maxAmplitude value covers
                    // the time since the previous call, so together they span the whole clip.
                    val ticks = SECONDS * 4
                    repeat(ticks) {
                        Thread.sleep(250)
                        val a = try { rec.maxAmplitude } catch (e: Exception) { 0 }
                        if (a > maxAmp) maxAmp = a
                    }
                    // stop may throw, for example when no audio was captured. The exception is
                    // swallowed so that release and the report still happen.
                    try { rec.stop() } catch (e: Exception) {}
                    rec.release()
                    // Whole kilobytes by integer division. For example, 3000 bytes is reported as
                    // 2 КБ.
                    val size = if (out.exists()) out.length() else 0L
                    if (maxAmp > peak) peak = maxAmp
                    parts.add("$label: уровень $maxAmp, файл ${size / 1024} КБ")
                    AppLog.i("Проверка записи · $label: уровень $maxAmp, файл ${size / 1024} КБ")
                } catch (e: Exception) {
                    // Wrapped in runCatching so that a second failure cannot escape the thread and
                    // skip the other source.
                    runCatching { rec.release() }
                    parts.add("$label: отказ — ${e.message}")
                    AppLog.e("Проверка записи · $label: отказ", e)
                }
            }
            runCatching { out.delete() }

            // Worked cases: a peak of 800 gives the middle message. Exactly 1500 also gives the
            // middle message, and exactly 200 falls to the last one.
            val verdict = when {
                peak > 1500 -> "Разговор пишется! Уровень $peak — звук есть."
                peak > 200 -> "Слышно слабо (уровень $peak). Скорее всего, только ваша сторона."
                else -> "Тишина (уровень $peak). Система не даёт писать разговор."
            }
            AppLog.i("Проверка записи: $verdict")
            // trim removes only leading and trailing whitespace from the joined lines.
            mainH.post { onDone(verdict + "\n" + parts.joinToString("\n").trim()) }
        }.start()
    }
}
