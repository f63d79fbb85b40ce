/*
 * Shows a leaderboard of the user's friends for one game mode. onCreate reads the mode from the
 * intent extras, logs a leaderboard event, picks the JSON rating key and installs the row adapter.
 * loadContent then fetches the list: when the stored user is connected to Facebook, the friend ids
 * from a Graph friends request are sent to the top-list API, otherwise an empty id list is sent.
 * Either success callback calls initGUI and passes the parsed items to updateListView. The inner
 * adapter turns those items into rows.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class FriendsTopListActivity extends AbstractTopListActivity {

	/**
	 * The two JSON keys handleTopListRequest can be told to read the rating from; the lifelines
	 * key is the one used in mode 1.
	 */
	private static final String KEY_RATING = "rating";
	private static final String KEY_RATING_LIFELINES = "rating_lifelines";

	/**
	 * Taken from the NEW_GAME_MODE extra; 1 selects the tactical/lifeline variant of the logged
	 * event, the header title and the rating key, and any other value selects the ordinary one.
	 */
	private int mode;
	private String keyRating;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must be before the super.onCreate
		this.mode = getIntent().getExtras().getInt("NEW_GAME_MODE");

		super.onCreate(savedInstanceState);

		// For example, mode 1 logs FRIENDS_TACTICAL and mode 0 logs FRIENDS, each under its own
		// parameter name.
		FbEventsHelper.LeaderboardValues type = mode == 1 ? FbEventsHelper.LeaderboardValues.FRIENDS_TACTICAL : FbEventsHelper.LeaderboardValues.FRIENDS;
		Bundle leaderboardParams = new Bundle();
		leaderboardParams.putString(type.getParamName(), type.getType());
		FacebookLoggerDelegateProvider.newLogger(this).logEvent("game_leaderboard", leaderboardParams);

		// Read later by both success callbacks in loadContent when they parse the response.
		keyRating = mode == 1 ? KEY_RATING_LIFELINES : KEY_RATING;

		topListAdapter = new FriendsTopListAdapter(this);
		listView.setAdapter(topListAdapter);
	}

	@Override
	protected String getHeaderTitle() {
		// getHeaderTitle depends on mode, which is why mode is read from the intent at the top of
		// onCreate.
		return this.mode == 1 ? getResources().getString(R.string.stats_tactic) : getResources().getString(R.string.stats_rating);
	}

	@Override
	protected String getSubHeaderTitle() {
		return getString(R.string.monthly_quiz_friends_leaderboard);
	}

	@Override
	protected void loadContent() {
		// The user id comes from the KEY_USER_ID extra and defaults to 0 when the extra is absent.
		DatabaseHandler db = new DatabaseHandler(FriendsTopListActivity.this);
		User user = db.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));

		if(user.isConnectedToFacebook()){
			AccessToken token = AccessToken.getCurrentAccessToken();

			GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray friendsData, GraphResponse response) {
					// A null array is treated as an empty friend list, so the top-list request is
					// still sent, with no ids.
					if (friendsData == null) {
						friendsData = new JSONArray();
					}
					List<Long> fids = new ArrayList<>();
					for (int i = 0; i < friendsData.length(); i++) {
						JSONObject object = friendsData.optJSONObject(i);
						String fid = object.optString("id");
						fids.add(Long.parseLong(fid));
					}

					// This request is started from inside the Graph callback, so it runs only
					// after the friend ids have been collected.
					QkApiWrapper.getInstance(FriendsTopListActivity.this).getTopListFriends(mode, fids)
							.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(FriendsTopListActivity.this) {
						@Override
						protected void onApiSuccess(JSONObject object) {
							// initGUI runs before updateListView on every success path.
							initGUI();
							updateListView(QkApiWrapper.getInstance(FriendsTopListActivity.this).handleTopListRequest(object, keyRating));
						}
					});
				}
			}).executeAsync();
		}else {
			// Without a Facebook connection the same endpoint is called with an empty id list.
			QkApiWrapper.getInstance(this).getTopListFriends(mode, new ArrayList<Long>())
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
				@Override
				protected void onApiSuccess(JSONObject object) {
					initGUI();
					updateListView(QkApiWrapper.getInstance(FriendsTopListActivity.this).handleTopListRequest(object, keyRating));
				}
			});
		}
	}

	private class FriendsTopListAdapter extends TopListAdapter {

		/**
		 * Points to the holder of the row currently being bound and is reassigned on every getView
		 * call.
		 */
		private TopListViewHolder viewHolder;

		public FriendsTopListAdapter(Activity parentActivity) {
			super(parentActivity);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			// New rows are inflated and set up once. Recycled rows take back the holder that was
			// stored in their tag at the end of the previous getView call.
			if (convertView == null) {
				// A vertical padding of 3dp is converted to pixels for the current screen density.
				int yPadd = DpHelper.asIntPixels(3, FriendsTopListActivity.this);

				vi = FriendsTopListActivity.this.getLayoutInflater().inflate(R.layout.top_list_users_row, null);
				vi.setPadding(vi.getPaddingLeft(), yPadd, vi.getPaddingRight(), yPadd);

				ViewHelper.removeFromParent(vi.findViewById(R.id.stupid_ass_filler));
				ViewHelper.removeFromParent(vi.findViewById(R.id.stupid_ass_filler_2));

				CustomFontTextView posTextView = (CustomFontTextView) vi.findViewById(R.id.posText);
				CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.usernameText);
				final CustomFontTextView tagLineView = (CustomFontTextView) vi.findViewById(R.id.taglineText);
				CustomFontTextView scoreTextView = (CustomFontTextView) vi.findViewById(R.id.scoreText);
				ImageView avatar = (ImageView) vi.findViewById(R.id.avatarImage);
				LinearLayout cell = (LinearLayout) (vi.findViewById(R.id.toplistCell));

				viewHolder = new TopListViewHolder();
				viewHolder.positionTextView = posTextView;
				viewHolder.nameTextView = nameTextView;
				viewHolder.tagLineView = tagLineView;
				viewHolder.rating = scoreTextView;
				viewHolder.avatar = avatar;
				viewHolder.cell = cell;

				viewHolder.avatar.measure(0, 0);

				// Outside product 2, the tagline view is hidden when it exists, and otherwise
				// usernameSubText is removed. In product 2 the view is left as is, and the binding
				// code below shows or hides it.
				if (ProductHelper.getProduct(vi.getContext()) != 2 && viewHolder.tagLineView != null) {
					viewHolder.tagLineView.setVisibility(View.GONE);
				} else if (ProductHelper.getProduct(vi.getContext()) != 2) {
					ViewHelper.removeFromParent(vi.findViewById(R.id.usernameSubText));
				}
			} else {
				viewHolder = (TopListViewHolder) vi.getTag();
			}

			TopListItem item = listItems.get(position);

			User opponent = item.getOpponent();

			AvatarFactory.setAvatarForUser(FriendsTopListActivity.this, viewHolder.avatar, opponent, false, null);

			viewHolder.nameTextView.setText(item.getOpponent().getName());

			// In product 2 the tagline is shown only when the opponent has a non-empty one. In
			// both branches its size is the name size divided by 1.5, so a 30px name gives a 20px
			// tagline.
			if (ProductHelper.getProduct(vi.getContext()) == 2 && !TextUtils.isEmpty(item.getOpponent().getTagLine())) {
				viewHolder.tagLineView.setVisibility(View.VISIBLE);
				viewHolder.tagLineView.setText(item.getOpponent().getTagLine());
				viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
			} else if (ProductHelper.getProduct(vi.getContext()) == 2) {
				viewHolder.tagLineView.setVisibility(View.GONE);
				viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
			}

			// Ranks are 1-based: position 0 shows "1".
			viewHolder.positionTextView.setText(position + 1 + "");
			viewHolder.rating.setText(item.getValue());

			final Context avatarContext = viewHolder.avatar.getContext();
			// Only the enterprise product makes the avatar clickable. A click opens a user details
			// dialog built around AddFriendLinearLayout, and the dialog dismisses itself when the
			// add-friend action finishes.
			if (ProductHelper.getProduct(avatarContext) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {

				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The opponent is looked up from listItems when the click happens, not
						// when the row is bound.
						AddFriendLinearLayout rootLayout = new AddFriendLinearLayout(avatarContext, listItems.get(position).getOpponent());

						final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(avatarContext)
								.withTitle(avatarContext.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH))
								.withBody(rootLayout)
								.setCancelable(true)
								.build();
						rootLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
							@Override
							public void addFriendButtonActionFinish() {
								addFriendCustomDialog.dismiss(false);
							}
						});
						addFriendCustomDialog.show();
					}
				});

			}

			setCellBackground(position, viewHolder);

			// Stores the holder so that the recycled-row branch can find it again.
			vi.setTag(viewHolder);

			return vi;
		}
	}
}
