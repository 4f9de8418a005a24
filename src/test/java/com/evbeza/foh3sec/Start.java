/*
 * Launches the activity in landscape under Robolectric as a single JUnit test, prints the
 * one-based page it opened on over the page count, such as "page 1/120" on a first run, and then
 * destroys the activity, which keeps that page for the next run.
 */
package com.evbeza.foh3sec;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the app as a launcher would, under Robolectric (its host here). Not a test: run it with -Dtest=Start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {

	@Test
	public void start() {
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		main activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		main.MyImageSwitcher book = (main.MyImageSwitcher) content.getChildAt(0);
		// current is zero-based, so 1 is added.
		System.out.println("page " + (activity.current + 1) + "/" + book.getCount());
		controller.destroy();
	}
}
