/*
 * Robolectric tests that start the app through its phone launcher intent and its TV (leanback)
 * launcher intent, and check the menu screen each one opens. visibleButtons walks the view tree to
 * list the buttons a player would see. touch and tap feed hand-built MotionEvents straight to a
 * view, so the play button's press, cancel and release handling can be driven.
 * shadowOf(menu).getNextStartedActivity then shows which screen, if any, a press opened.
 */
package by.fenrobex.rubies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import by.fenrobex.rubies.e.gameservices.GameServiceManager;
import by.fenrobex.rubies.free.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Walks depth-first with each parent before its children, so names come out in layout order.
	 * isShown is true only when the view and all its ancestors are visible and attached. Every
	 * shown ImageButton needs an id that has a resource entry name, or getResourceEntryName
	 * throws.
	 */
	static List<String> visibleButtons(View view) {
		List<String> names = new ArrayList<>();
		if (view instanceof ImageButton && view.isShown()) {
			names.add(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				names.addAll(visibleButtons(((ViewGroup) view).getChildAt(i)));
			}
		}
		return names;
	}

	static void touch(View view, int action, float x, float y) {
		// The coordinates are local to the view, because the event is dispatched to the view
		// itself rather than to its window; downTime and eventTime of 0 are enough here.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the MotionEvent pool and must not be used after this.
		event.recycle();
	}

	static void tap(View view) {
		// The point (1, 1) lies inside any view more than one pixel wide and tall, so the release
		// counts as a click on it.
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
	}

	@Test
	public void launcherShowsMenuAndPlayOpensPacks() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the window and its decor
		// view exist before the tree is walked.
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
		List<String> buttons = visibleButtons(menu.getWindow().getDecorView());
		System.out.println("Screen: " + menu.getClass().getSimpleName() + ", visible buttons: " + buttons);
		// Comparing the list's text checks both the count and the order: exactly one shown image
		// button, named mm_play.
		assertEquals("[mm_play]", buttons.toString());
		assertNotNull(GameServiceManager.getPlatform());
		// ACRA is started: the code's reports are taken instead of failing before ACRA#init
		ACRA.getErrorReporter().handleException(new IllegalStateException("report"), false);

		// a press that is cancelled, or let go off the button, opens nothing; a cancelled one shows no longer pressed
		ImageButton play = menu.findViewById(R.id.mm_play);
		touch(play, MotionEvent.ACTION_DOWN, 1, 1);
		// The drawable is read while the button is held down, so it can be compared with the one
		// shown after the cancel.
		Drawable pressed = play.getDrawable();
		touch(play, MotionEvent.ACTION_CANCEL, 1, 1);
		assertNotSame(pressed, play.getDrawable());
		touch(play, MotionEvent.ACTION_DOWN, 1, 1);
		// An x of -10 lies left of the button's bounds, so this release must not count as a click.
		touch(play, MotionEvent.ACTION_UP, -10, 1);
		// getNextStartedActivity also removes the intent it returns, so a null here means no
		// screen was started by either failed press.
		assertNull(shadowOf(menu).getNextStartedActivity());

		tap(play);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(SelectLevelPackActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tvLauncherShowsTheSameMenu() {
		// This looks up the activity with the LEANBACK_LAUNCHER category, which is the one a TV
		// home screen starts.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLeanbackLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(TvActivity.class.getName(), launch.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(TvActivity.class, launch).setup().get();
		assertEquals("[mm_play]", visibleButtons(menu.getWindow().getDecorView()).toString());
	}
}
