/*
 * Builds ready-to-start intents for the contacts list, the messaging list and the dialer, each
 * flagged FLAG_ACTIVITY_NEW_TASK so callers can start them from a non-activity Context.
 */
package com.lenovo.safe.powercenter.classicmode.assistor;

import android.content.Intent;
import android.net.Uri;

/**
 * This class contains several commonly used intents for components in classic mode.
 */
public final class ClassicIntents {
	public static Intent createContactsIntent() {
		Intent contactIntent = new Intent("com.android.contacts.action.LIST_CONTACTS");
        contactIntent.addCategory(Intent.CATEGORY_DEFAULT);
        contactIntent.addCategory(Intent.CATEGORY_TAB);
        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return contactIntent;
	}
	
	public static Intent createMmsIntent() {
		Intent mmsIntent = new Intent(Intent.ACTION_MAIN);
		mmsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The target is chosen by MIME type rather than by component, so whichever app declares
		// this type for ACTION_MAIN handles it.
		mmsIntent.setType("vnd.android.cursor.dir/mms");
		mmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return mmsIntent;
	}
	
	public static Intent createDialIntent() {
		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        // The URI carries only the tel scheme and no number, so no number is passed to the dialer.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("tel");
        Uri data = uriBuilder.build();
        dialIntent.setData(data);
        dialIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return dialIntent;
	}
}
