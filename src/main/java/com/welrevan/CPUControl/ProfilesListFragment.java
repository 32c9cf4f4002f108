/*
 * Lists five CPU profiles from a fixed in-memory cursor and opens the matching settings screen
 * when an entry is tapped. The cursor is built once in onCreate and handed to MyItemAdapter, whose
 * bindView shows each row's Name column. Clicks are matched by list position, and only the odd
 * positions 1 to 9 start a screen.
 */
package com.welrevan.CPUControl;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ProfilesListFragment extends ListFragment {

	private MatrixCursor mCursor;
	/**
	 * Column indexes into the cursor: 0 is _id, 1 is Section, 2 is Name.
	 */
	private static final int SECTION = 1;
	private static final int NAME = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		createCursor();

		ListAdapter adapter = new MyItemAdapter(getActivity(), mCursor);

		setListAdapter(adapter);
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Applied only below Honeycomb: a transparent cache hint and a custom selector for the
		// list.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			ListView list = getListView();

			list.setCacheColorHint(Color.TRANSPARENT); // make background not black
			list.setSelector(R.drawable.lv_select); // highlighted click color
		}
	}

	/**
	 * Cursor row n (counting from 0) is opened at position 2n+1, so Battery is 1 and In-call is 9;
	 * even positions start nothing.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (position == 1) {
			
			startActivity(new Intent(getActivity(), ProfileBatteryActivity.class));
			
		}
		else if (position == 3){
			
			startActivity(new Intent(getActivity(), ProfileScreenOffActivity.class));
		}
		else if (position == 5){
			
			startActivity(new Intent(getActivity(), ProfileChargingActivity.class));
		}
		else if (position == 7){
			
			startActivity(new Intent(getActivity(), ProfileTempActivity.class));
		}
		else if (position == 9){
			
			startActivity(new Intent(getActivity(), ProfileInCallActivity.class));
		}
	}

	private class MyItemAdapter extends MyCursorAdapter implements
			ListAdapter {

		public MyItemAdapter(Context context, Cursor c) {
			// The section column is handed to the base adapter.
			super(context, c, android.R.layout.preference_category, SECTION);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView text = (TextView) view;
			// Shows the Name column, which is "Configure" for every row.
			text.setText(cursor.getString(NAME));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			return getLayoutInflater(null).inflate(
					android.R.layout.simple_list_item_1, null);
		}
	}

	private void createCursor() {

		mCursor = new MatrixCursor(new String[] { "_id", "Section", "Name" });

		// Row order here must match the odd positions handled in onListItemClick.
		mCursor.addRow(new String[] { "1", "Battery profile",
				"Configure" });
		mCursor.addRow(new String[] { "2", "Screen off profile",
				"Configure" });
		mCursor.addRow(new String[] { "3", "Charging profile",
				"Configure" });
		mCursor.addRow(new String[] { "4", "Temperature profile",
				"Configure" });
		mCursor.addRow(new String[] { "5", "In-call profile",
				"Configure" });
	}
}
