/*
 * Builds the incoming-call card view used by CardActivity: a rounded vertical box of text lines
 * followed by a row of three buttons. The title and the status block both depend on whether the
 * data is still loading, the card is null (the request failed) or a parsed reply is present. The
 * two action buttons open CRM create pages, with a base address cut from prefs.apiUrl. Each
 * button, including ✕, finally calls onClose.
 */
package ru.garroro.calls

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Общий вид карточки входящего звонка. */
internal object CardUi {

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, 9 dp gives
     * 24.75, which becomes 24 px.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * @param card  распарсенный ответ CRM; null пока грузится или был сбой
     * @param loading true — ещё ждём ответ (показываем что загружаем)
     * @param onClose что делать по ✕
     */
    fun build(ctx: Context, phone: String, card: JSONObject?, loading: Boolean, prefs: Prefs, onClose: () -> Unit): View {
        // False for a null card, a missing key or a non-true value, because optBoolean defaults to
        // false.
        val found = card?.optBoolean("found") == true
        // Worked cases: while loading, the title is the raw phone. A found card with a blank title
        // also falls back to the phone. A loaded card without found=true shows "Новый номер".
        val title = when {
            loading || card == null -> phone
            found -> card.optString("title").ifBlank { phone }
            else -> "Новый номер"
        }
        // Falls back to the raw phone when the card is null, or when the key is missing or blank,
        // since optString returns an empty string for a missing key.
        val phoneView = card?.optString("phone_view").orEmpty().ifBlank { phone }
        val car = card?.optString("car").orEmpty()

        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 16).toFloat()
                setColor(Color.parseColor("#1B1B1F"))
                setStroke(dp(ctx, 2), Color.parseColor("#E0003A"))
            }
        }
        // Each call appends a TextView to box, so the order of calls is the order on screen.
        fun line(t: String, color: String, size: Float, bold: Boolean = false, topPad: Int = 0) {
            box.addView(TextView(ctx).apply {
                text = t
                setTextColor(Color.parseColor(color))
                textSize = size
                if (bold) setTypeface(typeface, Typeface.BOLD)
                if (topPad > 0) setPadding(0, dp(ctx, topPad), 0, 0)
            })
        }

        line("ВХОДЯЩИЙ ЗВОНОК", "#FF5C7A", 11f)
        line(title, "#FFFFFF", 20f, bold = true)
        line(phoneView, "#B8BCC4", 14f)
        if (car.isNotBlank()) line(car, "#FFFFFF", 15f, topPad = 6)

        if (loading) {
            line("Загружаю данные из CRM…", "#8A8F98", 13f, topPad = 6)
        } else if (card == null) {
            // Запрос к CRM не прошёл.
            line("⚠ Нет связи с CRM — проверьте интернет", "#FFB020", 13f, topPad = 6)
        } else {
            val lines = card.optJSONArray("lines")
            // A non-empty lines array takes precedence. The not-found message appears only when
            // there are no lines and found is false. A found card with no lines shows nothing
            // here.
            if (lines != null && lines.length() > 0) {
                for (i in 0 until lines.length()) line(lines.optString(i), "#C8CCD4", 13f, topPad = 2)
            } else if (!found) {
                line("Номер не найден в CRM", "#C8CCD4", 13f, topPad = 6)
            }
        }

        // Keeps everything before the first "/modules/". If apiUrl has no such segment,
        // substringBefore returns the whole string.
        val base = prefs.apiUrl.substringBefore("/modules/")
        // The CRM title is passed as the name only for found numbers, and it is URL-encoded like
        // the phone.
        val nameQ = if (found) "&name=${Uri.encode(title)}" else ""
        fun openUrl(url: String) {
            // NEW_TASK lets this start from a non-Activity context. Any exception is swallowed,
            // and the card closes whether or not the page opened.
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
            onClose()
        }
        val actions = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(ctx, 12), 0, 0)
        }
        actions.addView(btn(ctx, "Записать", primary = true) {
            openUrl("$base/modules/bookings/create.php?phone=${Uri.encode(phone)}$nameQ")
        })
        actions.addView(btn(ctx, "Заказ", primary = false) {
            openUrl("$base/modules/orders/create.php?phone=${Uri.encode(phone)}$nameQ")
        })
        actions.addView(btn(ctx, "✕", primary = false) { onClose() })
        box.addView(actions)

        return box
    }

    private fun btn(ctx: Context, text: String, primary: Boolean, onClick: () -> Unit): Button =
        Button(ctx).apply {
            this.text = text
            textSize = 13f
            setTextColor(if (primary) Color.WHITE else Color.parseColor("#E6E6E6"))
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 9).toFloat()
                setColor(Color.parseColor(if (primary) "#E0003A" else "#2C2C33"))
            }
            // Zero width with weight 1 splits the row equally among the three buttons. Every
            // button, the last included, gets an end margin.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(ctx, 6) }
            setOnClickListener { onClick() }
        }
}
