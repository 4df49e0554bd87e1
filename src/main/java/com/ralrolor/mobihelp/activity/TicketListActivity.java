/*
 * Lists the user's tickets. onCreate checks AppSettings for a disabled account or no tickets,
 * binds a TicketCursorAdapter and the click listeners, and sends the default request and a ping.
 * onResume restarts loader 1 each time, so the list reloads whenever the screen returns. Each
 * loaded cursor is swapped into the adapter and decides whether the list or the empty view shows.
 * Rows open ConversationActivity, while the empty view and the menu item open FeedbackActivity.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.TicketCursorAdapter;
import com.ralrolor.mobihelp.loader.TicketLoader;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;

public class TicketListActivity extends BaseActionBarActivity implements LoaderManager.LoaderCallbacks {

	private ListView listView;
	private View emptyView;
	private TicketCursorAdapter adapter;
	private AppSettings session;

	/**
	 * Field initializers run before onCreate, so these listeners hold this activity from
	 * construction.
	 */
	AdapterView.OnItemClickListener itemClickListener = new TicketItemClickListener(this);

	View.OnClickListener emptyClickListener = new ContactUsClickListener(this);

	final void openFeedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * Null checks cover layouts that lack the list or empty view.
	 */
	private void setListVisibility(int value) {
		if (getListView() != null) {
			getListView().setVisibility(value);
		}
	}

	private void setEmptyVisibility(int value) {
		if (getEmptyView() != null) {
			getEmptyView().setVisibility(value);
		}
	}

	/**
	 * The list and the empty view are always shown one at a time.
	 */
	private void setListShown(boolean shown) {
		if (shown) {
			setListVisibility(View.VISIBLE);
			setEmptyVisibility(View.GONE);
		} else{
			setListVisibility(View.GONE);
			setEmptyVisibility(View.VISIBLE);
		}
	}

	public void openConversation(long id, String desc, String time) {
		Intent intent = new Intent(this, ConversationActivity.class);
		// The id is passed as a string, not a long.
		intent.putExtra("ticket_id", Long.toString(id));
		intent.putExtra("ticket_desc", desc);
		intent.putExtra("tickt_time", time);
		startActivity(intent);
	}

	public void onCursorLoaded(Loader loader, Cursor cursor) {
		if (cursor != null) {
			// A null cursor leaves visibility as it is; a cursor with no rows shows the empty
			// view.
			setListShown(cursor.getCount() != 0);
		}
		// Unread counts are set before the swap so rebound rows use the new counts.
		if(adapter != null && loader instanceof TicketLoader) 
			adapter.setUnreadCounts(((TicketLoader)loader).getUnreadCounts());
		adapter.swapCursor(cursor);
	}

	/**
	 * Looked up on first call and cached; if the view is absent, the lookup repeats on the next
	 * call.
	 */
	protected View getEmptyView() {
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty);
		}
		return emptyView;
	}

	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(R.id.list);
		}
		return listView;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		session = new AppSettings(this);
		if(session.isAccountDisabled()){
			MobihelpUtils.showSupportDisabledMessage(this);
			// finish does not stop this method, so the setup below still runs.
			finish();
		}

		// With no tickets, the feedback screen opens on top while this one keeps setting up.
		if(!session.hasTickets())
			openFeedback();

		setContentView(R.layout.mobihelp_activity_ticket_list);

		MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_tickets_list);
		MobihelpUtils.addPoweredByFooter(this);

		// Starts with no cursor; the loader supplies one after onResume.
		adapter = new TicketCursorAdapter(this, null, 0, null);

		if (getListView() != null) {
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(itemClickListener);
		}
		final View emptyView = getEmptyView();
		if (emptyView != null) {
			// Hidden until the first load decides between list and empty view.
			emptyView.setVisibility(View.GONE);
			emptyView.setOnClickListener(emptyClickListener);
		}

		MobihelpUtils.sendDefaultRequest(this);
		MobihelpUtils.sendPing(getApplicationContext());
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; every load is a TicketLoader.
		return new TicketLoader(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobihelp_ticket_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (adapter != null) {
			// Drops the adapter's cursor so it is not used after the loader releases it.
			adapter.swapCursor(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mobihelp_menu_item_contact_us) {
			openFeedback();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarting, not reusing, the loader forces a fresh query on every resume, so new tickets
		// appear.
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
