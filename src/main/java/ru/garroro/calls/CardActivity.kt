/*
 * Shows an incoming-call card over the lock screen for the number passed in EXTRA_PHONE. onCreate
 * checks the number, sets the lock-screen and screen-on window options, and draws the card at once
 * in its loading state. It then asks the CRM for data through Api and redraws with the reply. A
 * delayed task closes the card after SAFETY_MS. The companion fields expose the live card and its
 * number to other code, and onDestroy clears them and cancels pending handler tasks.
 */
package ru.garroro.calls

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Полноэкранная карточка, открывается ПОВЕРХ экрана блокировки.
 * Показывается сразу с номером; ответ CRM дорисовывается, когда придёт.
 */
class CardActivity : Activity() {

    companion object {
        const val EXTRA_PHONE = "phone"
        /**
         * Volatile so a read from another thread sees the latest assignment. Set to each new card
         * in onCreate, so a second card replaces the first here.
         */
        @Volatile var current: CardActivity? = null
        @Volatile var shownPhone: String? = null
        private const val SAFETY_MS = 180_000L   // авто-закрытие 3 мин (если трубку не подняли)
    }

    private val main = Handler(Looper.getMainLooper())
    private var phone = ""
    private lateinit var prefs: Prefs
    private lateinit var holder: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        prefs = Prefs(this)
        phone = intent?.getStringExtra(EXTRA_PHONE) ?: ""
        // A missing or blank number closes the activity before any window option, content or
        // companion field is set.
        if (phone.isBlank()) { finish(); return }

        // Поверх экрана блокировки — без снятия keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use these Activity methods; older versions fall back to the
            // deprecated window flags below.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Applied on every API level, so the screen stays lit for as long as the card is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        holder = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#CC000000")) // полупрозрачный фон
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        setContentView(holder)
        current = this
        shownPhone = phone
        AppLog.i("Карточка (поверх блокировки): показываю для $phone")

        draw(null, loading = true)                 // мгновенно: номер + «загружаю…»
        Api.async {
            val card = Api.ring(prefs, phone)      // фоновый запрос к CRM
            // The reply comes back on the main thread because views may only be changed there. It
            // is dropped if the card was already closed by ✕, a button or the timer.
            main.post { if (!isFinishing) draw(card, loading = false) }
        }
        // Safety close when nobody closes the card. onDestroy removes this task if the card closes
        // earlier.
        main.postDelayed({ if (!isFinishing) {
            AppLog.w("Карточка: закрыта по сроку")
            finish()
        } }, SAFETY_MS)
    }

    private fun draw(card: JSONObject?, loading: Boolean) {
        // Each draw replaces the previous card view instead of stacking under it.
        holder.removeAllViews()
        val v = CardUi.build(this, phone, card, loading, prefs) { finish() }
        // Full width and content height, pinned to the top.
        holder.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT).also { it.gravity = Gravity.TOP })
    }

    override fun onDestroy() {
        // The identity check keeps a newer card's entry when an older card is destroyed after it.
        if (current === this) { current = null; shownPhone = null }
        main.removeCallbacksAndMessages(null)   // the 3-min close must not hold a destroyed card
        super.onDestroy()
    }
}
