/*
 * Static setUp and tearDown hooks that take a context and do nothing.
 */
package by.fenrobex.rubies.generator;

import android.content.Context;

public class AppHooks {

	public static void setUp(Context context) {
	}

    public static void tearDown(Context context) {
    }
}
