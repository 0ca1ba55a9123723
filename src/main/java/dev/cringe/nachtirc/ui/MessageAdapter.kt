package dev.cringe.nachtirc.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.cringe.nachtirc.databinding.ItemMessageBinding
import dev.cringe.nachtirc.model.ChatMessage
import dev.cringe.nachtirc.model.isSystemLikeKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rendert eine flache Nachrichtenliste. Jede Nachricht hat eine [ChatMessage.kind]:
 * system-artige Arten tauchen gedämpft ohne Nick auf,
 * übrige Nachrichten mit farbigem Nick-Label.
 */
class MessageAdapter : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    private val items = mutableListOf<ChatMessage>()
    /**
     * One formatter is shared by all holders and gives 24-hour time with German locale rules.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.GERMANY)

    fun submit(newItems: List<ChatMessage>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun prepend(older: List<ChatMessage>) {
        // Older messages go in front, so every existing position shifts up by older.size.
        items.addAll(0, older)
        notifyItemRangeInserted(0, older.size)
    }

    fun append(message: ChatMessage) {
        items.add(message)
        notifyItemInserted(items.size - 1)
    }

    /**
     * Returns 0 when the list is empty.
     */
    fun lastId(): Long = items.lastOrNull()?.id ?: 0L

    class ViewHolder(private val binding: ItemMessageBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(m: ChatMessage, timeFormat: SimpleDateFormat) {
            // ts is taken as seconds; Date needs milliseconds.
            binding.textTime.text = timeFormat.format(Date((m.ts * 1000).toLong()))

            // System-artige Ereignisse: eigene Zeile, gedämpfte Schrift, kein Nick.
            if (isSystemLikeKind(m.kind)) {
                binding.textNick.text = ""
                binding.textBody.text = m.text
                binding.textBody.setTextColor(Color.parseColor("#5F6570"))
                // Holders are recycled, so the other branch must reset the italic style set here.
                binding.textBody.setTypeface(binding.textBody.typeface, Typeface.ITALIC)
                return
            }

            val nick = m.nick.orEmpty()
            // Action rows show the nick without a colon.
            binding.textNick.text = if (m.kind == "action") nick else "$nick:"
            binding.textNick.setTextColor(nickColor(nick))
            binding.textBody.text = m.text
            binding.textBody.setTextColor(Color.parseColor("#DEE2E6"))
            // Undoes the italic a recycled system row may have left: setTypeface(typeface, NORMAL)
            // would keep the style of the italic typeface it is given.
            binding.textBody.setTypeface(Typeface.create(binding.textBody.typeface, Typeface.NORMAL))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position], timeFmt)

    override fun getItemCount() = items.size
}

private val NICK_COLORS = listOf(
    "#E6795A", "#E0A72E", "#57B894", "#4FA8D8", "#8B7FE0",
    "#E05A9A", "#5AC9B8", "#C9A15A", "#78C95A", "#D16FD1",
    "#5A9AD1", "#E0895A",
)

internal fun nickColor(nick: String): Int {
    // 31er-Hash über den Nick, damit ein Nick stets dieselbe Farbe bekommt.
    var h = 0
    // The mask keeps h non-negative on overflow, so h % size is a valid index. Example: "a" gives
    // h = 97, and 97 % 12 = 1, which picks "#E0A72E".
    for (c in nick) h = (h * 31 + c.code) and 0x7fffffff
    return Color.parseColor(NICK_COLORS[h % NICK_COLORS.size])
}
