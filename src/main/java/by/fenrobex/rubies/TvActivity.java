package by.fenrobex.rubies;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvActivity extends MainMenuActivity {
}
