/*
 * Shows a chat screen backed by a ChatViewModel. onCreate gets the view model and observes its
 * SignalLiveData, onCreateView builds the message list and input controls, and onViewCreated
 * restores unsent text, loads the stored history into the adapter and connects the chat. The view
 * model must be set in onCreate before onViewCreated reads it.
 */
package app.ui2

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.map.util.ChatViewModel
import app.map.util.SignalLiveData
import java.util.Collections
import java.util.regex.Pattern
import com.albetia.smarttruckroute4.R

class ChatBotFragment : Fragment() {
    @JvmField val adapter = MessageAdapter()
    lateinit var viewModel: ChatViewModel
    @JvmField var inputField: EditText? = null
    @JvmField var sendButton: Button? = null

    /**
     * Unsent text is saved only when the input exists and is not empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (inputField != null) {
            val string = inputField?.text.toString()
            if (!TextUtils.isEmpty(string)) {
                outState.putString(SAVED_TEXT, string)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // inputField is assigned in onCreateView, which runs before this method, so it is set here
        // whenever the layout inflated.
        if (savedInstanceState != null && inputField != null) {
            val savedText = savedInstanceState.getString(SAVED_TEXT)
            if (!TextUtils.isEmpty(savedText)) {
                inputField?.setText(savedText)
            }
        }
        val history = Collections.unmodifiableList(viewModel.history)
        val size = history.size
        val items = adapter.items
        // History is appended after any existing items, so with 2 items and 3 history entries the
        // insert starts at 2 with count 3.
        if (size > 0) {
            val start = items.size
            items.addAll(history)
            adapter.notifyItemRangeInserted(start, size)
            adapter.scheduleRefresh()
        }
        // Input stays in its layout state until the list holds at least one message.
        if (items.size > 0) {
            inputField?.isEnabled = true
        }
        viewModel.chatConnection.connect()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[ChatViewModel::class.java]
        viewModel.sessionId = "Hello! Ask me anything about " + getString(R.string.app_name) + "!"
        var signal = viewModel.signal
        // The signal is kept in the view model, so a recreated fragment reuses it and observes it
        // with its own lifecycle.
        if (signal == null) {
            signal = SignalLiveData()
            viewModel.signal = signal
        }
        signal.observe(this, AdapterUpdateObserver(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.chatbot_fragment, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter
        inputField = view.findViewById(R.id.chat_input)
        inputField?.setOnEditorActionListener(SearchEditorActionListener(this))
        inputField?.addTextChangedListener(InputWatcher(this, 0))
        sendButton = view.findViewById(R.id.send_button)
        sendButton?.setOnClickListener(ChatSendClickListener(this))
        return view
    }

    companion object {
        /**
         * Group 1 captures the image source and the optional group 2 a caption starting with
         * "Figure" up to the next period.
         */
        @JvmField
        val imagePattern: Pattern = Pattern.compile("<img\\s+src=\"(.+?)\">(?:(Figure\\s+.+?)\\.)?")

        /**
         * Bundle key for the unsent input text.
         */
        private const val SAVED_TEXT = "com.albetia.smarttruckroute4.au.chat_bot_fragment.saved_text"
    }
}
