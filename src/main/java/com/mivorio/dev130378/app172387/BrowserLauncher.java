/*
 * Builds implicit intents and starts them from the given context: a VIEW intent for a URL, and a
 * SENDTO mailto intent for mail.
 */
package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the browser and hands mail to the mail app.
 */
public final class BrowserLauncher
{
	private BrowserLauncher()
	{}

	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void sendEmail(Context context, String to, String subject, String body)
	{
		// The mailto URI makes only apps that handle mail answer the intent; the recipient is also
		// passed in EXTRA_EMAIL, with the subject and body as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}
}
