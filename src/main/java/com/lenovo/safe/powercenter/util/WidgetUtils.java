package com.lenovo.safe.powercenter.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Utility.
 */
public final class WidgetUtils {

	/**
	 * Returns true if there are any active instances of a given widget.
	 *
	 * @param context The context.
	 * @param widgetClass The widget provider class.
	 * @return true if at least one widget id exists
	 */
	public static boolean hasWidgetInstances(Context context, Class<?> widgetClass) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ComponentName name = new ComponentName(context, widgetClass);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(name);
		// A null or empty id array means no instance is placed.
		return ids != null && ids.length > 0;
	}
}
