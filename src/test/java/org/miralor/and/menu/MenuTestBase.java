package org.miralor.and.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.miralor.and.AppTestBase;
import org.robolectric.annotation.Config;

/** The menus' tests look at the rows and texts their lists show. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MenuTestBase extends AppTestBase {

	/** Taps a row of a list, as the row view the adapter makes for it. */
	protected static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The position of the first row of a list showing the text. */
	protected static int rowWithText(ListView list, String text) {
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			List<String> shown = new ArrayList<String>();
			texts(list.getAdapter().getView(p, null, list), shown);
			if (shown.contains(text))
				return p;
		}
		return -1;
	}

	/** The texts of the visible TextViews under a view. */
	protected static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
