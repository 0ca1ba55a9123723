/*
 * Binds MessageAdapter rows through one reused holder and checks how each message kind looks: time
 * as HH:mm, the nick with or without a colon, and the body's colour and slant. System-like kinds
 * lose the nick and turn grey and italic. nickColor must give the same colour for the same nick.
 */
package dev.cringe.nachtirc.ui

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.model.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real typefaces, as on a device
class MessageAdapterTest {
    private val adapter = MessageAdapter()
    /**
     * Every row is bound into this one holder, as a RecyclerView recycles rows, so leftover
     * styling from one kind would show on the next.
     */
    private val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
    /**
     * Local time 09:05, converted to seconds as a Double, the unit ChatMessage takes; the row
     * shows it as "09:05".
     */
    private val ts = Calendar.getInstance().apply { set(2026, 0, 2, 9, 5, 0) }.timeInMillis / 1000.0

    private fun message(id: Long, kind: String, nick: String?, text: String) =
        ChatMessage(id, 1, "#c", ts, kind, nick, text, false)

    private fun row(position: Int): Triple<String, TextView, TextView> {
        adapter.onBindViewHolder(holder, position)
        val view = holder.itemView
        return Triple(view.findViewById<TextView>(R.id.text_time).text.toString(),
            view.findViewById(R.id.text_nick), view.findViewById(R.id.text_body))
    }

    @Test
    fun rowsByKind() {
        adapter.submit(listOf(message(1, "message", "alice", "hi"), message(2, "action", "alice", "waves"),
            message(3, "join", "bob", "bob joined")))

        val (time, nick, body) = row(0)
        assertEquals("09:05", time)
        // A normal message shows the nick with a colon, coloured by nickColor, beside a light
        // upright body.
        assertEquals("alice:", nick.text.toString())
        assertEquals(nickColor("alice"), nick.currentTextColor)
        assertEquals(Color.parseColor("#DEE2E6"), body.currentTextColor)
        assertFalse(body.typeface?.isItalic ?: false)

        // An action shows the nick without a colon.
        assertEquals("alice", row(1).second.text.toString())

        val (_, systemNick, systemBody) = row(2)
        // A join is system-like: no nick, and a grey italic body.
        assertEquals("", systemNick.text.toString())
        assertEquals("bob joined", systemBody.text.toString())
        assertEquals(Color.parseColor("#5F6570"), systemBody.currentTextColor)
        assertTrue(systemBody.typeface.isItalic)

        // The same holder, recycled from the system row, shows a normal message upright again.
        assertFalse(row(0).third.typeface.isItalic)
    }

    @Test
    fun nickColourIsStable() {
        // The colour for a nick is fixed, not random, so it matches across runs.
        assertEquals(Color.parseColor("#E0A72E"), nickColor("a"))
        assertEquals(nickColor("someone"), nickColor("someone"))
    }
}
