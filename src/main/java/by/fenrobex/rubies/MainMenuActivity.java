/*
 * Main menu screen. On create it initializes the analytics and game-service managers before the
 * base activity's own setup, then shows the menu layout and binds the play button; a tap plays a
 * clank sound and opens the level-pack list.
 */
package by.fenrobex.rubies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import by.fenrobex.rubies.e.analytics.AnalyticsManager;
import by.fenrobex.rubies.e.gameservices.GameServiceManager;
import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.generator.ImageButtonHelper;
import by.fenrobex.rubies.generator.ScreenAssets;

/**
 * Main menu: starts analytics and game services, and opens the level packs on Play.
 */
public class MainMenuActivity extends BaseGameActivity implements View.OnClickListener {

	@Override
	protected String getAdUnitId() {
		return null;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.mm_play) {
			ScreenAssets.getInstance(getApplicationContext()).playSound(ScreenAssets.SoundEffect.CLANK);
			startActivity(new Intent(this, SelectLevelPackActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AnalyticsManager.init(getApplicationContext(), null);
		GameServiceManager.init(getApplicationContext());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_menu);
		ImageButtonHelper.bind(this, R.id.mm_play, "btn_play");
	}

	@Override
	protected String getAnalyticsName() {
		// Name under which analytics logs this screen; the tests look for it in the e_a_start and
		// e_a_stop events.
		return "a_main_menu";
	}
}
