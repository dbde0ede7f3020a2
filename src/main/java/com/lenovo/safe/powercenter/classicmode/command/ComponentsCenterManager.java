/*
 * Applies ComponentManager's enable or disable to each component in an array, choosing the kill or
 * don't-kill variant once from isKillApp. A null element throws IllegalArgumentException from
 * ComponentManager, which stops the loop.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.content.ComponentName;

public class ComponentsCenterManager {
	private ComponentsCenterManager() {
		
	}
	public static void disableComponents(ComponentName[] cns, String pkgname, boolean isKillApp) {

		if (isKillApp) {
			for (ComponentName cn : cns) {
				ComponentManager.disableComponentKillApp(pkgname, cn);
			}
		} else {
			for (ComponentName cn : cns) {
				ComponentManager.disableComponentDontKillApp(pkgname, cn);
			}
		}
	}
	public static void enableComponets(ComponentName[] cns, String pkgname) {
		for (ComponentName cn : cns) {
			ComponentManager.enableComponent(pkgname, cn);
		}
	}
}
