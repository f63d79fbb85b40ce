/*
 * Shows the chat between the current user and one opponent, reading the conversation from the
 * local database and posting new messages through the API. The user, opponent and game ids arrive
 * as intent extras. Each refresh clears the adapter, reloads every stored message for that user
 * and opponent pair, then selects the last row so it scrolls into view. A successful send stores
 * the messages the server returns, clears the unread state and saves the game again.
 */
package se.brisatra.quizkampen.act.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

/**
 * Activity for the chat between the player and the opponent of a game
 */
public class ChatActivity extends QkBackgroundActivity {

	private ChatAdapter mAdapter;
	private EditText mEditText;
	private DatabaseHandler mDatabaseHandler;
	private User mCurrentUser;
	private long mOpponentId;
	private long mGameID;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_discuss);

		mListView = (ListView) findViewById(R.id.listView1);
		// The top-margin header is a real list row, so ListView counts include it.
		mListView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		mDatabaseHandler = new DatabaseHandler(this);

		// Missing extras fall back to 0.
		long userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		mOpponentId = getIntent().getLongExtra("opponent_id", 0);
		mGameID = getIntent().getLongExtra(GameActivity.KEY_GAME_ID, 0);

		mCurrentUser = mDatabaseHandler.getUser(userId);

		mAdapter = new ChatAdapter(this, R.layout.listitem_discuss, mCurrentUser, screenWidth);
		mListView.setAdapter(mAdapter);

		mEditText = (EditText) findViewById(R.id.editText1);
		mEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only the key-down of Enter sends, and returning true consumes it so the EditText
				// doesn't handle it as well.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						sendMessage();
						result = true;
					}
				}
				return result;
			}
		});

		//Send button
		ImageButton sendButton = (ImageButton) findViewById(R.id.chatSendButton);
		String sendButtonDesc = getResources().getString(R.string.send_message);
		sendButton.setContentDescription(sendButtonDesc);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		addItems();

		if(mListView != null){
			mListView.post(new Runnable() {
				public void run() {
					// After addHeaderView, getAdapter returns the header-wrapping adapter, so its
					// count includes the header and this index is the last message.
					mListView.smoothScrollToPosition(mListView.getAdapter().getCount() - 1);
				}
			});
		}

	}

	private DataUpdateReceiver dataUpdateReceiver;
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE")) {
			}
		}
	}

	public void onResume() {
		super.onResume();
		// The receiver instance is reused across resumes.
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}

        IntentFilter intentFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
        // Registered on every resume and unregistered in onPause, which keeps the registrations
        // paired.
        registerReceiver(dataUpdateReceiver, intentFilter);
	}

	private void sendMessage() {
		String messageText = mEditText.getText().toString().trim();
		// Input that is empty or only whitespace is ignored, and nothing is posted.
		if (!messageText.equals("")) {

			QkMessage message = new QkMessage(messageText, mOpponentId, mCurrentUser.getId(), null);
			QkApiWrapper.getInstance(this).postMessage(mGameID, message).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
				@Override
				protected void onApiSuccess(JSONObject responseBody) {
					// Saves the messages from the server response instead of the locally built
					// message, so the list rebuilt below shows what the server stored.
					QkGaeJsonHelper.saveMessages(mCurrentUser.getId(), responseBody, mDatabaseHandler);
					mEditText.setText("");
					InputMethodManager imm = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					// The adapter must be cleared first because addItems only appends.
					mAdapter.clear();
					addItems();

					//Set "no-more-unread-messages"
					mDatabaseHandler.updateUnreadMessages(mCurrentUser.getId(), mOpponentId);

					//Update current game
					saveCurrentGame();
				}

			});
		}
	}

	/**
	 * Reloads the stored game and clears its unread flag. When getMode() returns 1 it also writes
	 * the current user's unsynced coin count back to the database.
	 */
	private void saveCurrentGame() {
		QkGame mCurrentGame = mDatabaseHandler.getGame(mGameID, mCurrentUser.getId());

		if(mCurrentGame.getMode() == 1) {
			mDatabaseHandler.setUserCoinsUnsynced(mCurrentUser.getId(), mCurrentUser.getUnsyncedCoins());
		}

		mCurrentGame.setHaveUnreadMessages(false);
		mDatabaseHandler.saveGame(mCurrentGame);
	}

	public void removeAllMessages() {

		// The "No" button has no click action. "Yes" updates the latest-message record, deletes
		// every message between the two users, then rebuilds the list.
		final CustomDialog dialog = new CustomDialog.Builder(this)
				.withTitle(R.string.chat_remove_messages_title)
				.withText(R.string.chat_remove_messages)
				.addButton(1, getString(R.string.general_no), null, true, false)
				.addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View v) {
						mDatabaseHandler.updateLatestMessage(mCurrentUser.getId());
						mDatabaseHandler.removeAllMessages(mCurrentUser.getId(), mOpponentId);
						mAdapter.clear();
						addItems();
					}
				}, true, false)
				.build();

		// Showing through runOnUiThread lets this method be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	private void addItems() {
		// A null result adds nothing, so the adapter keeps whatever it already held.
		ArrayList<QkMessage> contents = mDatabaseHandler.getMessages(mCurrentUser.getId(), mOpponentId);
		if (contents != null) {
			for (QkMessage message : contents) {
				mAdapter.add(message);
			}
		}

		mListView.clearFocus();
		// Posting delays the selection until the list has taken in the new rows.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				//Select the last row so it will scroll into view...
				int selectionIndex = mListView.getCount() - 1;
				mListView.setSelection(selectionIndex);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dataUpdateReceiver != null){
			unregisterReceiver(dataUpdateReceiver);
		}
	}

	@Override
	public void initActionBar() {
		//Delete
		ImageView removeMessagesBtn = new ImageView(this);
		removeMessagesBtn.setImageResource(R.drawable.actionbar_trash_selector);
		String removeMessagesBtnDesc = getResources().getString(R.string.chat_delete_messages);
		removeMessagesBtn.setContentDescription(removeMessagesBtnDesc);

		removeMessagesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAllMessages();
			}
		});

		ArrayList<ImageView> buttons = new ArrayList<ImageView>();
		buttons.add(removeMessagesBtn);
		generateActionBar(buttons);
	}
}
