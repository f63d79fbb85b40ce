package se.brisatra.quizkampen.act.stats;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

/**
 * The base of the leaderboards: the screen title (getHeaderTitle), a sub-header above the list
 * (getSubHeaderTitle) and the list of rows. onCreate starts loadContent; the list stays hidden
 * until a subclass's reply calls initGUI, then updateListView fills it. A subclass that needs its
 * own adapter, headers or footers sets them on listView after super.onCreate; initGUI only
 * attaches the plain TopListAdapter when the list has none.
 */
public abstract class AbstractTopListActivity extends QkBackgroundActivity {

    protected ListView listView;
    protected TopListAdapter topListAdapter;
    protected TextView mTopListsubHeader;

    protected abstract String getHeaderTitle();

    protected abstract String getSubHeaderTitle();

    /**
     * Requests the rows. Called once from onCreate.
     */
    protected abstract void loadContent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_list);

        listView = (ListView) findViewById(R.id.topList);
        mTopListsubHeader = (TextView) findViewById(R.id.topListSubHeader);

        setTitle(getHeaderTitle());
        mTopListsubHeader.setText(getSubHeaderTitle());
        listView.setVisibility(View.GONE);

        loadContent();
    }

    /**
     * Shows the list, with the plain adapter if no other was set.
     */
    protected void initGUI() {
        if (listView.getAdapter() == null) {
            if (topListAdapter == null) {
                topListAdapter = new TopListAdapter(this);
            }
            listView.setAdapter(topListAdapter);
        }
        listView.setVisibility(View.VISIBLE);
    }

    protected void updateListView(List<TopListItem> listItems) {
        topListAdapter.refreshTopList(listItems);
    }

    public Context getContext() {
        return this;
    }
}
