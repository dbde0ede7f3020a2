/*
 * Settings store for charge data that adds nothing to ModeSettings beyond passing the context to
 * its constructor.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.Context;

import com.lenovo.safe.powercenter.settings.ModeSettings;

public final class ChargeDatabase extends ModeSettings {

	public ChargeDatabase(Context ctx) {
		super(ctx);
	}

}
