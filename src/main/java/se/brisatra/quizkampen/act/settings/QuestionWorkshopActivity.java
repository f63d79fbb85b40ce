/*
 * Builds the question workshop menu for the user named by the KEY_USER_ID extra: three list
 * entries, each playing sound 2 and opening another screen with the same user id. Submitting and
 * reviewing form the first group and statistics the second, joined through one MergeListAdapter.
 * The database handle opened in onCreate stays open until onDestroy closes it.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Question Manager Menu
 */
public class QuestionWorkshopActivity extends QkBackgroundActivity {

	private DatabaseHandler dbHandler;
	private User user;
	/**
	 * Kept so the anonymous actions can play sounds and start activities with this context.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qk_list);
		activity = this;

		// Opening this screen records that the user has seen it.
		QkSettingsHelper.setHasSeenCqm(this);

		dbHandler = new DatabaseHandler(this);
		final long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		// The extras and the user must exist; the user's id is read each time an entry is tapped.
		user = dbHandler.getUser(id);

		final ArrayList<BasicListData> toplist = new ArrayList<>();
		final ArrayList<BasicListData> generalList = new ArrayList<>();

		toplist.add(new BasicListData(R.drawable.questions_submit_icon, R.string.workshop_menu_submit, new BasicListData.Action() {

			@Override
			public void go() {
				SoundHandler.getInstance(activity).playSound(activity, 2);
				final Intent questionIntent = new Intent(activity, WriteQuestionActivity.class);
				questionIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				startActivity(questionIntent);
			}

		}, this));
		toplist.add(new BasicListData(R.drawable.questions_review_icon, R.string.workshop_menu_review,
			new BasicListData.Action() {

				@Override
				public void go() {
					SoundHandler.getInstance(activity).playSound(activity, 2);
					final Intent intent = new Intent(activity, CqmRateActivity.class);
					intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					startActivity(intent);

				}

			}

			, this));
		generalList.add(new BasicListData(R.drawable.questions_stats_icon, R.string.workshop_menu_stats, new BasicListData.Action() {

			@Override
			public void go() {
				SoundHandler.getInstance(activity).playSound(activity, 2);
				final Intent intent = new Intent(activity, CqmMyQuestionStatsActivity.class);
				intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				startActivity(intent);

			}

		}, this));
		final ListView basicList = (ListView) findViewById(R.id.basicList);
		// Padding of qk_top_margin frames the list at both ends. Headers show in the order they
		// are added, so this padding sits above the title view added at the end.
		basicList.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		basicList.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		final MergeListAdapter adapter = new MergeListAdapter();
		final BasicListAdapter toplista = new BasicListAdapter(this, toplist);
		final BasicListAdapter generella = new BasicListAdapter(this, generalList);
		// Padding of twice qk_list_top_margin separates the statistics group from the first group.
		generella.setQkHeaderView(new QkPaddingView(this, 0, 2 * (int) getResources().getDimension(R.dimen.qk_list_top_margin), 0, 0));
		adapter.addAdapter(toplista);
		adapter.addAdapter(generella);

		basicList.setAdapter(adapter);

		final LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The title header is inflated without a parent and added after the adapter is set, so it
		// appears below the padding header.
		final LinearLayout linearLayout = (LinearLayout) lInflater.inflate(R.layout.workshop_header_text, null, false);
		linearLayout.setGravity(Gravity.START);
		basicList.addHeaderView(linearLayout);
		final TextView tv = (TextView) linearLayout.findViewById(R.id.headerText);
		tv.setText(R.string.workshop_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Puts the standard action bar layout in place before the menu is built.
		getSupportActionBar().setCustomView(R.layout.standard_actionbar);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHandler.close();
	}

}
