/*
 * Joins three sections into a MergeListAdapter and checks how global positions map onto them:
 * counts, view types, items, ids and views. It also checks that a change in one section reaches
 * observers of the merge once.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MergeListAdapterTest {

    /**
     * Each row needs a click action, and clicks are not exercised here, so this one does nothing.
     */
    private static final BasicListData.Action NOTHING = new BasicListData.Action() {
        @Override
        public void go() {
        }
    };

    /**
     * Sections as the menus build them: a basic list (two rows, no header), a share list (a header
     * and one row) and an empty list with a header, which shows nothing. Positions run through the
     * sections in order; each section's view types come after the ones before it.
     */
    @Test
    public void positionsAndViewTypesAcrossAdapters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Rows are inflated against this activity, so the app theme is set on it before any view
        // is built.
        activity.setTheme(R.style.AppTheme);

        ArrayList<BasicListData> basicRows = new ArrayList<>();
        basicRows.add(new BasicListData(R.drawable.users_search_avatar, R.string.search_find_opponent, NOTHING, activity));
        // The extra bottom-text argument makes this a DOUBLE row, while the three-argument form
        // above gives SINGLE. The asserts on positions 0 and 1 rely on this.
        basicRows.add(new BasicListData(R.drawable.users_random_avatar, R.string.search_random_opponent, R.string.search_friend_list, NOTHING, activity));
        BasicListAdapter basic = new BasicListAdapter(activity, basicRows);

        ArrayList<ShareListData> shareRows = new ArrayList<>();
        ShareListData mail = new ShareListData(new ColorDrawable(0xff00ff00), "Mail", null, null);
        shareRows.add(mail);
        ShareListAdapter share = new ShareListAdapter(activity, shareRows);
        View shareHeader = new QkPaddingView(activity, 0, 10, 0, 0);
        share.setQkHeaderView(shareHeader);

        BasicListAdapter empty = new BasicListAdapter(activity, new ArrayList<BasicListData>());
        empty.setQkHeaderView(new QkPaddingView(activity, 0, 10, 0, 0));

        MergeListAdapter merge = new MergeListAdapter();
        merge.addAdapter(basic);
        merge.addAdapter(share);
        merge.addAdapter(empty);
        // A one-element array lets the anonymous observer increment a count the test can read.
        final int[] changes = {0};
        merge.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        // 4 = two basic rows + the share header + one share row. The empty section contributes
        // nothing, not even its header.
        assertEquals(4, merge.getCount());
        // basic: 2 row types + header; share: 1 + header; empty: 2 + header.
        assertEquals(3 + 2 + 3, merge.getViewTypeCount());
        assertEquals(BasicListData.Type.SINGLE.ordinal(), merge.getItemViewType(0));
        assertEquals(BasicListData.Type.DOUBLE.ordinal(), merge.getItemViewType(1));
        // The share section's types start at 3, after basic's three. Its row is local type 0
        // (global 3) and its header is local type 1 (global 3 + 1).
        assertEquals(3 + 1, merge.getItemViewType(2));
        assertEquals(3, merge.getItemViewType(3));

        assertSame(basicRows.get(1), merge.getItem(1));
        // A header position has no data item, so null is returned.
        assertNull(merge.getItem(2));
        assertSame(mail, merge.getItem(3));
        // A header's id is Long.MAX_VALUE - 1.
        assertEquals(Long.MAX_VALUE - 1, merge.getItemId(2));
        // A basic row's id is its drawable resource id.
        assertEquals(R.drawable.users_random_avatar, merge.getItemId(1));

        ListView parent = new ListView(activity);
        // The header view is returned as the same object that was set, not a newly built view.
        assertSame(shareHeader, merge.getView(2, null, parent));
        View row = merge.getView(3, null, parent);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.centerText)).getText().toString());
        View doubleRow = merge.getView(1, null, parent);
        assertEquals(activity.getString(R.string.search_friend_list),
                ((TextView) doubleRow.findViewById(R.id.bottomText)).getText().toString());

        // The row is added straight to the list the share adapter holds. Its notify is relayed
        // once to the merge's observer, and position 4 becomes the new share row with type 3.
        shareRows.add(new ShareListData(new ColorDrawable(0xff0000ff), "Sms", null, null));
        share.notifyDataSetChanged();
        assertEquals(1, changes[0]);
        assertEquals(5, merge.getCount());
        assertEquals(3, merge.getItemViewType(4));
    }
}
