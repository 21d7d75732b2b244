package org.miralor.and.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter drawn as sections: each section takes one header position followed by its
 * rows. Headers have view type 0, rows the type getViewTypeForRowInSection gives (1 and up).
 * getItem(int) stays ArrayAdapter's: an index into the backing list.
 */
public abstract class ArraySectionedListAdapter<T> extends ArrayAdapter<T> {
	protected static final int TYPE_SECTION_HEADER = 0;

	public ArraySectionedListAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	public ArraySectionedListAdapter(Context context, int resource) {
		super(context, resource);
	}

	protected abstract int getNumberOfSections();

	protected abstract int getNumberOfRowsInSection(int section);

	protected abstract View newSectionView(Context context, int section, ViewGroup parent);

	protected abstract void bindSectionView(Context context, int section, View view);

	protected abstract View newRowViewInSection(Context context, int section, int row, ViewGroup parent);

	protected abstract void bindRowViewInSection(Context context, int section, int row, View view);

	public abstract Object getItemInSectionAndRow(int section, int row);

	protected int getViewTypeForRowInSection(int section, int row) {
		return 1;
	}

	/** The number of the rows' view types (1 and up); getViewTypeCount adds the header's. */
	protected int getNumberOfViewTypeForRows() {
		return 1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getNumberOfSections(); section++)
			count += 1 + getNumberOfRowsInSection(section);
		return count;
	}

	/** The section that holds the position, or -1 past the end. */
	public int getSectionForPosition(int position) {
		int start = 0;
		for (int section = 0; section < getNumberOfSections(); section++) {
			int next = start + 1 + getNumberOfRowsInSection(section);
			if (position < next)
				return section;
			start = next;
		}
		return -1;
	}

	/** The row of the position within its section; -1 for a section header. */
	public int getRowForPosition(int position) {
		int start = 0;
		for (int section = 0; section < getNumberOfSections(); section++) {
			int next = start + 1 + getNumberOfRowsInSection(section);
			if (position < next)
				return position - start - 1;
			start = next;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// the rows' types and the header's
		return getNumberOfViewTypeForRows() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int row = getRowForPosition(position);
		return row < 0 ? TYPE_SECTION_HEADER : getViewTypeForRowInSection(getSectionForPosition(position), row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int row = getRowForPosition(position);
		if (row < 0) {
			View view = convertView != null ? convertView : newSectionView(getContext(), section, parent);
			bindSectionView(getContext(), section, view);
			return view;
		}
		View view = convertView != null ? convertView : newRowViewInSection(getContext(), section, row, parent);
		bindRowViewInSection(getContext(), section, row, view);
		return view;
	}
}
