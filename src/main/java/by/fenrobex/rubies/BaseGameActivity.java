package by.fenrobex.rubies;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.e.analytics.AnalyticsManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.acra.ACRA;

/**
 * Base activity for init ads and methods hiding
 *
 */
@SuppressLint({ "Registered", "WorldReadableFiles" })
public abstract class BaseGameActivity extends Activity {
	protected AdView adView;

	protected AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	protected abstract String getAdUnitId();

	protected abstract String getAnalyticsName();

	@SuppressWarnings("deprecation")
	protected final void verifyInstaller() {
		try {
			PackageManager pm = getPackageManager();
			String installPackage = pm.getInstallerPackageName("by.fenrobex.rubies");
			String origin = decodeString("");
			SettingsStore.setAdsEnabled(origin.equals(installPackage));
		} catch (Exception e) {
			SettingsStore.setAdsEnabled(false);
		}
		SettingsStore.setAdsOverride(isAppInstalled());
	}

	protected void loadAds() {
		try {
			String adUnitId = this.getAdUnitId();

			if (adUnitId != null && shouldShowAds()
					&& ((UiModeManager) getSystemService(Activity.UI_MODE_SERVICE))
							.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
				adView = new AdView(this);
				adView.setAdUnitId(adUnitId);
				adView.setAdSize(AdSize.SMART_BANNER);

				AdRequest adRequest = createAdRequest();
				adView.loadAd(adRequest);
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleException(ex, false);
		}
	}

	protected final String decodeString(String source) {
		byte[] buf = Base64.decode(source.getBytes(), Base64.DEFAULT);
		for (int i = 0; i < buf.length; i++) {
			buf[i] ^= (byte) ((i % 120) + 4 + 5 * (i % 2));
		}
		return (new StringBuilder(new String(buf))).reverse().toString();
	}

	protected boolean shouldShowAds() {
		boolean value = SettingsStore.shouldShowAds(this);
		boolean sdk = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;

		long expirationTime = AnalyticsManager
				.getInstance().getLong("", 3L);
		long playedTime = AnalyticsManager
				.getInstance().getLong("", 3600L);
		long playedLevels = AnalyticsManager
				.getInstance().getLong("", 20L);

		long passed = Math.max(0L, System.currentTimeMillis() - SettingsStore.getFirstStartTime(this));
		boolean time = (passed / 86400000L >= expirationTime);
		boolean play = SettingsStore.getGameTotalSeconds(this) >= playedTime;
		boolean levels = SettingsStore.getSolvedLevels(this) >= playedLevels;

		return value && sdk && (time || play || levels);
	}

	protected final boolean isAppInstalled(){
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					decodeString(""),
					PackageManager.GET_META_DATA
			);
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Init ads services for activity
	 *
	 * @param savedInstanceState Data for restore if exists
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		loadAds();
	}

	@Override
	protected void onDestroy() {
		if (this.adView != null) {
			this.adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.adView != null) {
			this.adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.getInstance().logEvent("e_a_start", "d_activity", this.getAnalyticsName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.getInstance().logEvent("e_a_stop", "d_activity", this.getAnalyticsName());
	}
}
