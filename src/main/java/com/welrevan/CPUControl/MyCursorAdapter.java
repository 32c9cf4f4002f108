/*
 * The constructor builds, in one pass over the cursor, a list whose entries are either a section
 * title or a cursor row index. Every adapter method then translates through that list. Header
 * positions get a view inflated from sectionLayout, while row positions are handed to
 * CursorAdapter with their cursor index. positions is filled only in the constructor.
 */
package com.welrevan.CPUControl;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor adapter that shows a header row, inflated from sectionLayout, before each run of rows
 * sharing the value of the section column. Headers are not enabled; rows come from the
 * subclass's newView and bindView.
 */
public abstract class MyCursorAdapter extends CursorAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private final int sectionLayout;
	private final int sectionColumn;
	private final LayoutInflater inflater;

	/**
	 * One entry per list position: the header's title, or the row's Integer cursor position.
	 */
	private final List<Object> positions = new ArrayList<Object>();

	public MyCursorAdapter(Context context, Cursor c, int sectionLayout, int sectionColumn) {
		super(context, c, 0);
		this.sectionLayout = sectionLayout;
		this.sectionColumn = sectionColumn;
		this.inflater = LayoutInflater.from(context);

		String section = null;
		// Walks the rows in order and adds a header only when the value differs from the previous
		// row's; rows A, A, B give [A, 0, 1, B, 2]. A null cursor gives an empty list.
		for (int i = 0; c != null && c.moveToPosition(i); i++) {
			String value = c.getString(sectionColumn);
			if (section == null || !section.equals(value)) {
				section = value;
				positions.add(value);
			}
			positions.add(i);
		}
	}

	/**
	 * Headers are stored as Strings and rows as Integers, so the entry's type tells them apart.
	 */
	private boolean isHeader(int position) {
		return !(positions.get(position) instanceof Integer);
	}

	@Override
	public int getCount() {
		return positions.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public Object getItem(int position) {
		// Row positions are mapped to the cursor index first, because CursorAdapter's own
		// positions count rows only.
		return isHeader(position) ? positions.get(position) : super.getItem((Integer) positions.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Headers report id -1.
		return isHeader(position) ? -1 : super.getItemId((Integer) positions.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isHeader(position))
			return super.getView((Integer) positions.get(position), convertView, parent);

		// convertView can be reused here because getItemViewType keeps header and row views in
		// separate recycling pools.
		View header = convertView != null ? convertView : inflater.inflate(sectionLayout, parent, false);
		// The header layout may be a TextView itself or hold one with id android.R.id.title.
		TextView title = (TextView) (header instanceof TextView ? header : header.findViewById(android.R.id.title));
		title.setText((String) positions.get(position));
		return header;
	}
}
