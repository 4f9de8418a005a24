/*
 * Robolectric tests that drive the picture-book activity in landscape through touches, D-pad keys,
 * options-menu dialogs and activity teardown, then check the page index, the shown bitmap, the
 * saved zip, toasts and media-player state. Every test must call launch or launchAt first, because
 * the helpers read the activity and book fields that those two set. The menu and press helpers
 * idle the main looper after acting, so dialogs and page changes posted to it have happened before
 * the next assertion.
 */
package com.evbeza.foh3sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

/**
 * Every test runs in landscape with the ViewAnimator shadow below in place of Robolectric's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = MainTest.ViewAnimatorAsOnDevice.class)
public class MainTest {

	/**
	 * Robolectric's own ViewAnimator shadow keeps the shown child in a field of its own, so the
	 * real ViewSwitcher.getNextView always picks the same child; this one lets the device's
	 * ViewAnimator run.
	 */
	@Implements(ViewAnimator.class)
	public static class ViewAnimatorAsOnDevice extends ShadowViewGroup {
	}

	/**
	 * Kept so a test can destroy the activity and then launch it again.
	 */
	private ActivityController<main> controller;
	private main activity;
	private main.MyImageSwitcher book;

	private void launch() {
		controller = Robolectric.buildActivity(main.class).setup();
		activity = controller.get();
		// Assumes the switcher is the first child of the content frame; any other layout makes
		// this cast throw ClassCastException.
		book = (main.MyImageSwitcher) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void launchAt(int index) {
		// commit() writes before launch() runs, and the activity is expected to open on this
		// zero-based index, so 119 shows page 120.
		RuntimeEnvironment.getApplication().getSharedPreferences("PictureBook", 0).edit().putInt("current", index).commit();
		launch();
	}

	private void assertShows(int page) throws IOException {
		// page is one-based and current is zero-based, so page 2 expects current == 1.
		assertEquals(page - 1, activity.current);
		Bitmap shown = ((BitmapDrawable) ((ImageView) book.getCurrentView()).getDrawable()).getBitmap();
		Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open(String.format("image_%02d.jpg", page)));
		// One pixel at (5, 5) is compared to check that the shown bitmap came from the page's
		// asset, e.g. page 7 reads "image_07.jpg".
		assertEquals(asset.getPixel(5, 5), shown.getPixel(5, 5));
	}

	private void swipe(float fromX, float toX, float y) {
		// A tap is a swipe with fromX == toX; only the horizontal distance toX - fromX decides a
		// turn.
		activity.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, fromX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(1000, 1100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private void key(int keyCode, long time) {
		// Only ACTION_UP is sent, and its time is given so a test can place presses inside or
		// outside the 500 ms repeat window.
		activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog menu(String title) {
		Menu menu = new RoboMenu(activity);
		// A fresh RoboMenu is filled on each call; if no item has the title, nothing is selected
		// and the latest dialog is still returned.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void firstLaunchShowsPageOneOf120() throws IOException {
		launch();
		assertEquals(120, book.getCount());
		assertShows(1);
	}

	@Test
	public void swipesOfMoreThan20PxTurnPagesWithinTheBook() throws IOException {
		launch();
		// A 30 px swipe to the right on page 1 stays put; 300 to 279 (21 px left) turns forward;
		// exactly 20 px either way does nothing; 279 to 300 (21 px right) turns back.
		swipe(300, 330, 100);
		assertShows(1);
		swipe(300, 279, 100);
		assertShows(2);
		swipe(300, 280, 100);
		swipe(300, 320, 100);
		assertShows(2);
		swipe(279, 300, 100);
		assertShows(1);
	}

	@Test
	public void noSwipeTurnsPastTheLastPage() throws IOException {
		// Index 119 is the last of the 120 pages.
		launchAt(119);
		swipe(300, 200, 100);
		assertShows(120);
	}

	@Test
	public void dpadLeftTurnsForwardRightBackAndRepeatsWithin500MsAreIgnored() throws IOException {
		launch();
		key(KeyEvent.KEYCODE_DPAD_LEFT, 1000);
		assertShows(2);
		// 1500 is exactly 500 ms after the press at 1000, so it is ignored; 1501 is 501 ms after
		// that accepted press, so it counts even though it comes 1 ms after the ignored one.
		key(KeyEvent.KEYCODE_DPAD_LEFT, 1500);
		assertShows(2);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 1501);
		assertShows(1);
	}

	@Test
	public void navigationDialogGoesToTheChosenPageAndCancelKeepsThePage() throws IOException {
		launch();
		key(KeyEvent.KEYCODE_DPAD_LEFT, 1000);
		AlertDialog dialog = menu("Navigation");
		// The title is the one-based page over the count, and it follows the seek bar: progress 9
		// shows "10/120".
		assertEquals("2/120", shadowOf(dialog).getTitle().toString());
		SeekBar seek = dialog.findViewById(R.id.seek);
		seek.setProgress(9);
		assertEquals("10/120", shadowOf(dialog).getTitle().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertShows(10);
		dialog = menu("Navigation");
		seek.setProgress(0);
		// Cancel leaves the page at 10 even though the seek bar was moved to 0.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertShows(10);
	}

	private void save(String name) throws InterruptedException {
		AlertDialog dialog = menu("Save to SD");
		((EditText) dialog.findViewById(R.id.filename_string)).setText(name);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Polls for at most 200 × 50 ms = 10 s, idling the looper each time so that work posted
		// back to it can dismiss the progress dialog.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void saveZipsEveryPageUnderTheTypedOrAppNameAndReportsAFailure() throws Exception {
		launch();
		File root = Environment.getExternalStorageDirectory();
		save("book");
		try (ZipFile zip = new ZipFile(new File(root, "book.jzw"))) {
			// The zip holds exactly one entry per page, and each entry is byte-for-byte the same
			// as its asset.
			assertEquals(120, zip.size());
			for (int i = 1; i <= 120; i++) {
				String name = String.format("image_%02d.jpg", i);
				assertArrayEquals(activity.getAssets().open(name).readAllBytes(),
						zip.getInputStream(zip.getEntry(name)).readAllBytes());
			}
		}
		// An empty name falls back to PictureBook.jzw, and neither successful save shows a toast.
		save("");
		assertTrue(new File(root, "PictureBook.jzw").isFile());
		assertEquals(0, ShadowToast.shownToastCount());
		save("no/such/folder/book");
		assertFalse(new File(root, "no").exists());
		assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapInPage119HotAreaTogglesTheMusicAndAPageTurnStopsIt() throws IOException {
		// Media info with a 500 ms duration lets the shadow player prepare this URI, and the
		// create listener records every player in the order it is made.
		String music = "android.resource://com.evbeza.foh3sec/" + R.raw.music;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(500, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Index 117 is page 118; taps at (400, 265) there do nothing, nor does a tap at (320, 265)
		// on page 119. On page 119, taps at (400, 265) alternately create and start a player and
		// end it, and a page turn ends a playing one.
		launchAt(117);
		swipe(400, 400, 265);
		swipe(300, 279, 100);
		swipe(320, 320, 265);
		assertTrue(players.isEmpty());
		swipe(400, 400, 265);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(music), shadowOf(players.get(0)).getDataSource());
		swipe(400, 400, 265);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		swipe(400, 400, 265);
		assertTrue(players.get(1).isPlaying());
		swipe(300, 279, 100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void destroyRemembersThePageForTheNextLaunch() throws IOException {
		launch();
		key(KeyEvent.KEYCODE_DPAD_LEFT, 1000);
		// Destroying the activity saves the page, so the next launch opens on page 2.
		controller.destroy();
		launch();
		assertShows(2);
	}
}
