package com.mivorio.dev130378.app172387;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mivorio.dev130378.app172387.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: resolves the launcher activity that the manifest declares, starts
 * it as a phone's launcher would, and prints its title and the entries it lists. The stub server
 * stands in for the outside servers (the feeds) while it runs.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(context, info.activityInfo.name);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println(screen.getTitle());
		AdapterView<?> list = findList(screen.getWindow().getDecorView());
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
		{
			System.out.println("  " + list.getAdapter().getItem(i));
		}
	}

	private static AdapterView<?> findList(View view)
	{
		if (view instanceof AdapterView)
		{
			return (AdapterView<?>) view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				AdapterView<?> found = findList(group.getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
