/*
 * Reads an address, subject and body from string resources and hands them to
 * BrowserLauncher.sendEmail to send an email.
 */
package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.content.res.Resources;

/**
 * Use runIntent to manually execute the intent
 */
public class Email3490 {

	public void runIntent(Context context)
	{
		Resources resources = context.getApplicationContext().getResources();
		String mailTo = resources.getString(R.string.Email3490_address);
		String subject = resources.getString(R.string.Email3490_subject);
		String body = resources.getString(R.string.Email3490_text);
		
		BrowserLauncher.sendEmail(context, mailTo, subject, body);
	}
}
