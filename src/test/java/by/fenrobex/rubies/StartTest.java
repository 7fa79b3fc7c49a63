package by.fenrobex.rubies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

	@Test
	public void launcherShowsMenuAndPlayOpensPacks() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
		List<String> buttons = visibleButtons(menu.getWindow().getDecorView());
		System.out.println("Screen: " + menu.getClass().getSimpleName() + ", visible buttons: " + buttons);
		assertEquals("[mm_play]", buttons.toString());
		assertNotNull(GameServiceManager.getPlatform());
		// ACRA is started: the code's reports are taken instead of failing before ACRA#init
		ACRA.getErrorReporter().handleException(new IllegalStateException("report"), false);

		menu.findViewById(R.id.mm_play).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(SelectLevelPackActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tvLauncherShowsTheSameMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLeanbackLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(TvActivity.class.getName(), launch.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(TvActivity.class, launch).setup().get();
		assertEquals("[mm_play]", visibleButtons(menu.getWindow().getDecorView()).toString());
	}
}
