package com.evrevel.igl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrevel.dawn.R;

import java.util.ArrayList;

/**
 * Rows of the chat list, one message string each. The player's own messages use the tan row,
 * the others the brown one.
 */
public class ChatAdapter extends ArrayAdapter<String> {

	private final LayoutInflater m_inflater;
	private final String m_playerId;

	public ChatAdapter(Context context, ArrayList<String> messages) {
		super(context, 0, messages);
		m_inflater = LayoutInflater.from(context);
		m_playerId = iglHelper.nativeGetPlayerId();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return iglChatManager.getPlayerIdFromJsonString(getItem(position)).equals(m_playerId) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = m_inflater.inflate(getItemViewType(position) == 1 ? R.layout.chat_main_row_tan : R.layout.chat_main_row_brown, parent, false);
		}
		String message = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(iglChatManager.getNameFromJsonString(message));
		((TextView) row.findViewById(R.id.message)).setText(iglChatManager.getMessageFromJsonString(message));
		((TextView) row.findViewById(R.id.time)).setText(iglChatManager.getTimestampFromJsonString(message));
		return row;
	}
}
