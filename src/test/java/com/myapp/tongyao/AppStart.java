/*
 * Starts the test catalog server, launches the app through its launcher intent, waits until the
 * grid shows rows, prints the title and each row's label, and always stops the server at the end.
 */
package com.myapp.tongyao;

import android.widget.GridView;
import android.widget.TextView;

import com.syrafen.yueyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import catalog.CatalogServer;

/**
 * The start: the catalog stand-in, then the app as its launcher starts it; prints the title and the
 * rows shown. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Started before launch because the list fetches its first page as soon as it is created.
		CatalogServer server = Host.startCatalog();
		try {
			TongYaoList list = Host.launch();
			GridView grid = (GridView) list.findViewById(R.id.GridView01);
			Host.waitFor(() -> grid.getChildCount() > 0);
			System.out.println(((TextView) list.findViewById(android.R.id.title)).getText());
			for (int i = 0; i < grid.getChildCount(); i++) {
				System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.icon_text)).getText());
			}
		} finally {
			server.stop();
		}
	}
}
