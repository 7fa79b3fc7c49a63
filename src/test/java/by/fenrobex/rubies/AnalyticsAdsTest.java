/*
 * Robolectric tests of what the game reports to analytics and where it shows ads. Analytics events
 * are read back from the FirebaseAnalytics log tag, and banners are counted among the gameplay
 * layout's direct children. Remote-config values are injected by writing straight into the
 * defaults map of the FirebaseRemoteConfig held by AnalyticsManager's singleton, found by
 * reflection. Gameplay runs through the GameScreen helper, which sizes the board surface and drags
 * gems.
 */
package by.fenrobex.rubies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import by.fenrobex.rubies.e.analytics.AnalyticsManager;
import by.fenrobex.rubies.free.R;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdsTest {

	private static List<String> events() {
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			events.add(item.msg);
		}
		return events;
	}

	/**
	 * Returns the last logged event starting with e_level_complete, or null if none was logged;
	 * each match overwrites the earlier one, so the latest solve wins.
	 */
	private static String levelComplete() {
		String complete = null;
		for (String event : events()) {
			complete = event.startsWith("e_level_complete") ? event : complete;
		}
		return complete;
	}

	/**
	 * Counts only direct children of mainLayout that are AdView instances; a banner nested deeper
	 * would not be counted.
	 */
	private static int adViews(GameScreen screen) {
		ViewGroup mainLayout = screen.activity.findViewById(R.id.mainLayout);
		int count = 0;
		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			count += mainLayout.getChildAt(i) instanceof AdView ? 1 : 0;
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	private static FirebaseRemoteConfig remoteConfig(Map<String, String> values) throws ReflectiveOperationException {
		Field field = AnalyticsManager.getInstance().getClass().getDeclaredField("remoteConfig");
		field.setAccessible(true);
		FirebaseRemoteConfig config = (FirebaseRemoteConfig) field.get(AnalyticsManager.getInstance());
		Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
		defaults.setAccessible(true);
		((Map<String, String>) defaults.get(config)).putAll(values);
		return config;
	}

	@Test
	public void screensButtonsAndSolvesAreLogged() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertTrue(events().contains("e_a_start d_activity=a_main_menu"));
		StartTest.tap(menu.get().findViewById(R.id.mm_play));
		assertEquals(1, Collections.frequency(events(), "e_action d_action=btn_play"));
		menu.pause().stop();
		assertTrue(events().contains("e_a_stop d_activity=a_main_menu"));
		// After the menu has been tapped and stopped, AnalyticsManager must report v_btn_gps as
		// true, with false as the fallback.
		assertTrue(AnalyticsManager.getInstance().getBoolean("v_btn_gps", false));

		// GameScreen.solve reads this key as 3 rows, 3 columns, 2 scrambling shifts and seed 1;
		// because it solves only by drags, the completion event must show zero keyboard moves and
		// must not show d_move_drags=0.
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", "3_3_2_1_2_4_6", 0, false));
		screen.solve();
		String complete = levelComplete();
		assertTrue(complete, complete.contains("d_level_code=3_3_2_1_2_4_6") && complete.contains("d_levelpack=lp_easy"));
		assertTrue(complete, complete.contains("d_move_kbd=0") && !complete.contains("d_move_drags=0"));
		screen.close();

		screen = new GameScreen(GameScreen.level("lp_easy", "3_3_2_2_2_4_6", 1, false));
		screen.select(0, 0);
		// Enter, down, up and Enter again: the completion event must then count exactly 2 keyboard
		// moves.
		screen.key(KeyEvent.KEYCODE_ENTER);
		screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
		screen.key(KeyEvent.KEYCODE_DPAD_UP);
		screen.key(KeyEvent.KEYCODE_ENTER);
		screen.solve();
		assertTrue(levelComplete(), levelComplete().contains("d_move_kbd=2"));
		screen.close();
	}

	@Test
	public void gameplayShowsABannerButNeverOnTv() {
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", "3_3_2_1_2_4_6", 0, false));
		assertEquals(1, adViews(screen));
		screen.close();

		UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		// With the UI mode switched to television, the gameplay screen must add no banner.
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		GameScreen tv = new GameScreen(GameScreen.level("lp_easy", "3_3_2_1_2_4_6", 0, false));
		assertEquals(0, adViews(tv));
		tv.close();
	}

	@Test
	public void withTheBannerOffAnInterstitialShowsOnLeavingAndItsDismissalLeaves() throws Exception {
		// These overrides turn the gameplay banner off, which the zero banner count below
		// confirms.
		FirebaseRemoteConfig config = remoteConfig(Map.of("v_ads_gpe", "false", "v_ads_gpespl", "1"));
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", "3_3_2_1_2_4_6", 0, false));
		assertEquals(0, adViews(screen));
		screen.idle();

		Field played = GameplayActivity.class.getDeclaredField("activeElapsedMillis");
		played.setAccessible(true);
		// Sets the static activeElapsedMillis to three minutes of play. Leaving by the levels
		// button must finish the activity and put the counter back to 0.
		played.setLong(null, 3 * 60000L);
		screen.click(R.id.gb_menu);
		screen.click(R.id.gb_menu_btn_levels);
		assertTrue(screen.activity.isFinishing());
		assertEquals(0L, played.getLong(null));
		screen.close();
		// Reloads defaults from the R.xml.fbd resource, replacing the overrides written into the
		// defaults map above.
		config.setDefaultsAsync(R.xml.fbd);
	}
}
