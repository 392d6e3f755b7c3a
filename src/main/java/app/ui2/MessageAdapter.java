/*
 * A RecyclerView adapter for a chat list of ChatMessage items, each shown in one row layout with
 * two areas. Messages from "bot" fill the content area: a local bot message first shows a typing
 * animation and then, after a delay based on word count, runs VoiceSelectRunnable for that
 * position. Other bot messages show their text, with any img tags turned into tappable "See ..."
 * links, plus a time. All other messages fill the placeholder area with text and time. Binding
 * also replaces the item with a copy, and any local message schedules a DelayedAction 300 ms
 * later.
 */
package app.ui2;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tasks.DelayedAction;
import app.map.util.ChatMessage;
import app.tasks.VoiceSelectRunnable;

import java.util.ArrayList;
import java.util.regex.Matcher;

public final class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * The backing list, which callers fill. onBindViewHolder also writes into it, swapping each
     * bound item for a new ChatMessage built from it.
     */
    public final ArrayList<ChatMessage> items = new ArrayList<>();

    /**
     * Set only while the adapter is attached and cleared to null on detach, so readers must check
     * for null.
     */
    public RecyclerView recyclerView;

    public void scheduleRefresh() {
        // Posts to the main looper, so it can be called from any thread. DelayedAction gets this
        // adapter and code 19.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 19), 300L);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder viewHolder, int position) {
        final ChatMessage message;
        try {
            // An out-of-range position, for example after the list shrinks before a rebind, ends
            // the bind silently.
            message = items.get(position);
            // The item in the list is replaced with a copy, but every field read below comes from
            // the original object held in message.
            items.set(position, new ChatMessage(message));
        } catch (IndexOutOfBoundsException ignored) {
            return;
        }

        boolean isBot = "bot".equals(message.sender);
        long timestamp = message.timestampMillis;
        boolean isLocal = message.local;
        String msg = message.msg;
        try {
            if (isBot) {
                // A local bot message shows the typing animation first, when there is one
                AnimationDrawable anim = isLocal ? viewHolder.loadingAnimation : null;
                TextView titleView = viewHolder.titleView;
                if (anim != null) {
                    viewHolder.placeholderView.setVisibility(View.GONE);
                    viewHolder.detailView.setText(null);
                    viewHolder.dateView.setText(null);
                    titleView.setText(null);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(anim, null, null, null);
                    anim.start();
                    viewHolder.subtitleView.setText(null);
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    // A null message counts as zero words. A non-null empty string splits into one
                    // empty element, so it counts as one.
                    String[] words = msg == null ? new String[0] : msg.split("\\s+");
                    // The delay is 125 ms per word, clamped to 500–4000 ms. For example, 12 words
                    // give 1500 ms, 2 words give 250 ms (raised to 500), and 40 words give 5000 ms
                    // (capped at 4000).
                    int durationMs = Math.round(500.0f * words.length * 0.25f);
                    int thinkingDelayMs = Math.min(durationMs, 4000);
                    thinkingDelayMs = Math.max(thinkingDelayMs, 500);
                    // The position captured here is the one at bind time. VoiceSelectRunnable gets
                    // it with code 3 and this adapter.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new VoiceSelectRunnable(position, 3, this),
                            thinkingDelayMs);
                } else {
                    viewHolder.placeholderView.setVisibility(View.GONE);
                    viewHolder.detailView.setText(null);
                    viewHolder.dateView.setText(null);
                    boolean containsImg = !TextUtils.isEmpty(msg) && msg.contains("<img src");
                    if (containsImg) {
                        SpannableString spannable = new SpannableString(msg);
                        // Each match is replaced by "See <alt>." (or "See image." when alt is
                        // empty), and a LinkSpan2 covers the text before the period. For example,
                        // "Look <img ...alt map> now" becomes "Look See map. now". The matcher is
                        // rebuilt on the new text each time, so the search restarts from the
                        // beginning. The loop ends only because the replacement text no longer
                        // matches imagePattern.
                        Matcher matcher = ChatBotFragment.imagePattern.matcher(spannable);
                        while (matcher.find()) {
                            String imgUrl = matcher.group(1);
                            String alt = matcher.group(2);
                            String replacedText = "See " + (TextUtils.isEmpty(alt) ? "image" : alt);
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(spannable.subSequence(0, matcher.start()));
                            builder.append(replacedText);
                            builder.append(".");
                            builder.append(spannable.subSequence(matcher.end(), spannable.length()));
                            spannable = SpannableString.valueOf(builder);
                            // The old matcher's start() is still correct in the new text because
                            // the prefix before the match is unchanged. LinkSpan2 opens imgUrl in
                            // WebActivity, titled with alt.
                            spannable.setSpan(new LinkSpan2(alt, imgUrl),
                                    matcher.start(),
                                    matcher.start() + replacedText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                            matcher = ChatBotFragment.imagePattern.matcher(spannable);
                        }
                        titleView.setText(spannable);
                        // Without LinkMovementMethod, taps on the link spans would not reach their
                        // onClick.
                        titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        titleView.setText(msg);
                    }
                    // Rows are recycled, so the typing drawable and animation left from an earlier
                    // local bot message must be cleared here.
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    AnimationDrawable loading = viewHolder.loadingAnimation;
                    if (loading != null) {
                        loading.stop();
                    }
                    viewHolder.subtitleView.setText(DateUtils.formatDateTime(
                            viewHolder.subtitleView.getContext(), timestamp,
                            DateUtils.FORMAT_SHOW_TIME));
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-bot messages use the placeholder area. The content area's views are reset in
                // case this holder last showed a bot message.
                viewHolder.contentView.setVisibility(View.GONE);
                TextView titleView = viewHolder.titleView;
                titleView.setText(null);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                AnimationDrawable anim = viewHolder.loadingAnimation;
                if (anim != null) {
                    anim.stop();
                }
                viewHolder.subtitleView.setText(null);
                viewHolder.detailView.setText(msg);
                TextView tmp = viewHolder.dateView;
                tmp.setText(DateUtils.formatDateTime(tmp.getContext(), timestamp, DateUtils.FORMAT_SHOW_TIME));
                viewHolder.placeholderView.setVisibility(View.VISIBLE);
            }
            if (isLocal) {
                // Runs after every bind of a local message, whether or not it is from the bot.
                scheduleRefresh();
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        return new MessageViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(2131623981, parent, false));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the reference stops the adapter from keeping a detached RecyclerView alive.
        this.recyclerView = null;
    }
}
