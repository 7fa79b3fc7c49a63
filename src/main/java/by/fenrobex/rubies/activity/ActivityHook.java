package by.fenrobex.rubies.activity;

import android.app.Activity;

/**
 * Активити - шпион, засланый в чужие пределы...
 * Сюда выносятся инструкции, необходимые для запуска неободимых на старте сервисов.
 */
public class ActivityHook {

    /**
     * 
     * Действие при старте Activity
     * @param activity сама Activity, в которой идет вызов 
     */
    public void attach(final Activity activity)
    {
    }
    
    /**
     * Always returns false, and attach and detach have empty bodies, so the hook does nothing
     * either way.
     */
    public static boolean isEnabled()
    {
        return false;
    }

    /**
     * Действие при разрушении Activity.
     */
    public void detach()
    {
    }
}
