package by.fenrobex.rubies;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, so the code's ACRA.getErrorReporter() calls record reports. No report destination
 * is set.
 */
@ReportsCrashes
public class RubiesApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
