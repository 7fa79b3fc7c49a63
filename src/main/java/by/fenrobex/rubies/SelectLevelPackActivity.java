package by.fenrobex.rubies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import by.fenrobex.rubies.generator.ImageButtonHelper;
import by.fenrobex.rubies.generator.ScreenAssets;
import by.fenrobex.rubies.e.analytics.AnalyticsManager;
import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.view.BackgroundFitView;

import org.acra.ACRA;

/**
 * Select level pack screen
 *
 */
public class SelectLevelPackActivity extends BaseGameActivity implements View.OnClickListener {
	private ScreenAssets resourceManager;

	private void startLevelSelect(String levelPack) {
		try {
			ACRA.getErrorReporter().putCustomData("levelPack", levelPack);
		} catch (Throwable th) { }

		Intent intent = new Intent(this, SelectLevelActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("levelPack", levelPack);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	@Override
	protected String getAdUnitId() {
		// @formatter:off
		return (AnalyticsManager.getInstance().getBoolean(
				"",
				false
		) ? decodeString("") : null);
		// @formatter:on
	}

	@Override
	public void onClick(View view) {
		String levelPack = null;
		switch (view.getId()) {
			case R.id.lp_easy:
				levelPack = decodeString("fXlnaVd+Zg==");
				break;

			case R.id.lp_normal:
				levelPack = decodeString("aGtrfmdgVWBg");
				break;

			case R.id.lp_hard:
				levelPack = decodeString("YHhnZFd+Zg==");
				break;

			case R.id.lp_crazy:
				levelPack = decodeString("fXBnfmtRenw=");
				break;

		}

		if (levelPack != null) {
			resourceManager.playSound(ScreenAssets.SoundEffect.CLANK);
			startLevelSelect(levelPack);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AnalyticsManager.init(this.getApplicationContext(), null);
		super.onCreate(savedInstanceState);

		this.resourceManager = ScreenAssets.getInstance(getApplicationContext());
		setContentView(R.layout.activity_level_packs);

		if (adView != null) {
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.addView(adView);
		}

		int backgroundId = getApplicationContext().getResources().getIdentifier(
				"lp_background",
				"id",
				getApplicationContext().getPackageName()
		);
		if (backgroundId != 0) {
			BackgroundFitView backgroundView = (BackgroundFitView) findViewById(backgroundId);
			backgroundView.setImageDrawable(resourceManager.getDrawable("lp_back"));
			backgroundView.setVerticalPos(0.3f);
		}

		ImageButtonHelper.bindWithOverlay(this, R.id.lp_easy, "lp_btn", "lp_easy");
		ImageButtonHelper.bindWithOverlay(this, R.id.lp_normal, "lp_btn", "lp_normal");
		ImageButtonHelper.bindWithOverlay(this, R.id.lp_hard, "lp_btn", "lp_hard");
		ImageButtonHelper.bindWithOverlay(this, R.id.lp_crazy, "lp_btn", "lp_crazy");
	}

	@Override
	protected String getAnalyticsName() {
		return "a_select_level_pack";
	}
}
