/*
 * Turns the messages of one chat, read through CliSrv.loadChatMessages, into ListView rows that
 * getView builds from nothing on every call. reload reads the stored messages again before
 * redrawing, while refresh only redraws the list already held. Each stored text begins with a
 * one-character type: "G" rows get a fixed label and a tap action, and all others drop that first
 * character.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.ChatMessage;
import com.fensavel.gael_clientes.CliSrv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of one stored chat: text (a "G" message shows as "Ubicación"), time, and for my messages the
 * delivery mark ("…" sending, "✓" delivered, "!" failed). Mine are on the right, theirs on the left.
 * Tapping a "G" row sends "act.chat.metadata", which Act_chat opens in a maps app.
 */
public class ChatAdapter extends BaseAdapter {
    private final Context context;
    private final String chat;
    /**
     * reload replaces this list rather than editing it; getCount and getView always read whichever
     * list is current.
     */
    private List<ChatMessage> messages;

    public ChatAdapter(Context context, String chat) {
        this.context = context;
        this.chat = chat;
        messages = CliSrv.loadChatMessages(chat);
    }

    public void reload() {
        messages = CliSrv.loadChatMessages(chat);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a message across a reload.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new row and ignores convertView, so no gravity, colour or listener
        // from an earlier row can carry over.
        LinearLayout row = new LinearLayout(context);
        TextView tv = new TextView(context);
        row.addView(tv);
        row.setPadding(12, 6, 12, 6);
        tv.setPadding(16, 10, 16, 10);
        tv.setTextColor(Color.BLACK);

        final ChatMessage m = messages.get(position);
        final boolean ubicacion = m.getText().startsWith("G");
        // Every non-"G" text must be at least one character long, because substring(1) is taken
        // unchecked; for example "XHola" shows as "Hola".
        String texto = ubicacion ? "Ubicación" : m.getText().substring(1);
        // The time is formatted in the device locale, so a message from 14:05 on 3 March shows
        // "03/03 14:05" on the line under the text.
        texto += "\n" + new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(m.getTime()));
        if (m.isMine()) {
            // A status other than 1, 2 or 255 adds no mark at all.
            if (m.getStatus() == 1)
                texto += " …";
            if (m.getStatus() == 2)
                texto += " ✓";
            if (m.getStatus() == 255)
                texto += " !";
            row.setGravity(Gravity.END);
            tv.setBackgroundColor(Color.rgb(220, 248, 198));
        } else {
            row.setGravity(Gravity.START);
            tv.setBackgroundColor(Color.rgb(235, 235, 235));
        }
        tv.setText(texto);

        // Only location rows get a listener; the broadcast carries the stored text with its "G"
        // prefix as cad_original, together with tipo "G".
        if (ubicacion) {
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent("act.chat.metadata");
                    intent.putExtra("tipo", "G");
                    intent.putExtra("cad_original", m.getText());
                    intent.putExtra("mensaje", "Ubicación");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        }
        return row;
    }
}
