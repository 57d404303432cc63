/*
 * Binds each jid in chats to a row showing its avatar and the chat's stored display name, or the
 * jid when no chat is stored. A row click copies the adapter's arguments, adds the jid and shows a
 * ForwardMessageDialog with them.
 */
package adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.ChatRec;
import app.database.LegacyChatTable;
import app.dialogs.ForwardMessageDialog;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;

import org.apache.android.xmpp.R;

import java.util.List;

/**
 * The chats a message can be forwarded to, by jid. A tap asks to forward the message (the
 * arguments' "arg_message_asmack_msg_id") into that chat.
 */
public final class SendToChatAdapter extends RecyclerView.Adapter<SendToChatAdapter.ChatHolder> {

    /**
     * Holds the caller's list by reference, so changes to it appear once the caller notifies the
     * adapter.
     */
    public final List<String> chats;
    private final ChatActivity activity;
    private final Bundle arguments;

    public SendToChatAdapter(final ChatActivity activity, final Bundle arguments, final List<String> chats) {
        this.activity = activity;
        this.arguments = arguments;
        this.chats = chats;
    }

    static final class ChatHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        ChatHolder(final View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.contact_icon);
            name = (TextView) view.findViewById(R.id.GMName);
            // The status icon has no use in this list and is hidden once per holder.
            view.findViewById(R.id.statusIcon).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ChatHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ChatHolder(LayoutInflater.from(activity).inflate(R.layout.group_member_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ChatHolder holder, final int position) {
        final String jid = chats.get(position);
        // Looked up on every bind, so a renamed chat shows its new name when the row is bound
        // again.
        final ChatRec chat = LegacyChatTable.getChat(jid);
        holder.name.setText(chat == null ? jid : chat.getDisplayName());
        AvatarUtils.loadAvatar(jid, holder.avatar);
        // A new listener is set on each bind and captures that position's jid, so a recycled
        // holder never forwards to its previous chat.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Copying keeps the adapter's Bundle free of the jid added for this one tap.
                final Bundle args = arguments == null ? new Bundle() : new Bundle(arguments);
                args.putString("solrivia_param_jid", jid);
                final ForwardMessageDialog dialog = new ForwardMessageDialog();
                dialog.setArguments(args);
                dialog.show(activity.getFragmentManager(), "ForwardMessageDialog");
            }
        });
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }
}
