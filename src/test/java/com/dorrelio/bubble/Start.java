package com.dorrelio.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrelio.grumpy.GrumpyActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: MainActivity under Robolectric, the Android host here, with this class playing
 * the game engine and the device. Each line of standard input is either a call of MainActivity's
 * static method of that name, its arguments converted to the parameter types, or one of the
 * device's doings: network on|off, back, click TEXT, wait SECONDS, screen FILE.png. After each line
 * the app settles, and the user events, started activities and notifications are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	private ActivityController<MainActivity> m_controller;
	private static final ExecutorService s_background = Executors.newSingleThreadExecutor();
	private static final AtomicInteger s_pendingTasks = new AtomicInteger();

	private int m_printedNotifications = 0;

	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Start.class);
		for ( Failure failure : result.getFailures() )
		{
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves threads running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		ShadowAlarmManager.setAutoSchedule(true);
		countBackgroundTasks();
		setNetwork(RuntimeEnvironment.getApplication(), false);
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		report();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for ( String line; !activity().isFinishing() && (line = in.readLine()) != null; )
		{
			List<String> words = new ArrayList<>();
			Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
			while ( matcher.find() )
			{
				words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			}
			if ( words.isEmpty() )
			{
				continue;
			}
			System.out.println("> " + line);
			try
			{
				perform(words);
			}
			catch ( Throwable t )
			{
				System.out.println("error: " + t);
			}
			report();
		}
		if ( activity().isFinishing() )
		{
			m_controller.pause().stop().destroy();
			System.out.println("app quit");
		}
	}

	private MainActivity activity()
	{
		return m_controller.get();
	}

	private void perform(List<String> words) throws Exception
	{
		String command = words.get(0);
		String argument = words.size() > 1 ? words.get(1) : "";
		Dialog dialog = ShadowDialog.getLatestDialog();
		if ( dialog != null && !dialog.isShowing() )
		{
			dialog = null;
		}
		View window = dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();

		if ( command.equals("network") )
		{
			setNetwork(activity(), argument.equals("on"));
		}
		else if ( command.equals("back") )
		{
			if ( dialog != null ) dialog.onBackPressed(); else activity().onBackPressed();
		}
		else if ( command.equals("click") )
		{
			View view = findView(window, argument);
			if ( view == null ) System.out.println("nothing shows " + argument); else view.performClick();
		}
		else if ( command.equals("wait") )
		{
			// The display draws a frame every 50 ms, which runs the views' animations.
			for ( long ms = (long) (Double.parseDouble(argument) * 1000); ms > 0; ms -= 50 )
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 50)));
				drawFrame(activity());
			}
		}
		else if ( command.equals("screen") )
		{
			try ( FileOutputStream out = new FileOutputStream(argument) )
			{
				drawFrame(activity()).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + argument);
		}
		else
		{
			call(words);
		}
	}

	/**
	 * Calls MainActivity's static method of that name and number of arguments, as the game does.
	 */
	private void call(List<String> words) throws Exception
	{
		for ( Method method : MainActivity.class.getDeclaredMethods() )
		{
			if ( Modifier.isStatic(method.getModifiers()) && method.getName().equals(words.get(0)) && method.getParameterCount() == words.size() - 1 )
			{
				Class<?>[] types = method.getParameterTypes();
				Object[] arguments = new Object[types.length];
				for ( int i = 0; i < types.length; i++ )
				{
					String word = words.get(i + 1);
					arguments[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == boolean.class ? Boolean.valueOf(word) : word;
				}
				method.setAccessible(true);
				Object result = method.invoke(null, arguments);
				if ( method.getReturnType() != void.class )
				{
					System.out.println("= " + result);
				}
				return;
			}
		}
		System.out.println("no method " + words.get(0) + " with " + (words.size() - 1) + " arguments");
	}

	/**
	 * The device's Wi-Fi connects or drops, with the broadcast that a device sends.
	 */
	static void setNetwork(Context context, boolean on)
	{
		NetworkInfo networkInfo = on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkInfo);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Draws the activity's window, and an open dialog's over it.
	 */
	static Bitmap drawFrame(Activity activity)
	{
		View decorView = activity.getWindow().getDecorView();
		// Robolectric's window has no surface, so the frame time that view animations read is set here.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decorView, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decorView.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if ( dialog != null && dialog.isShowing() )
		{
			View window = dialog.getWindow().getDecorView();
			canvas.translate((decorView.getWidth() - window.getWidth()) / 2f, (decorView.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		return bitmap;
	}

	private static View findView(View view, String text)
	{
		if ( view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text) )
		{
			return view;
		}
		for ( int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++ )
		{
			View found = findView(((ViewGroup) view).getChildAt(i), text);
			if ( found != null )
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * AsyncTasks run in order on one background thread, counted so that settle can wait for them.
	 */
	static void countBackgroundTasks()
	{
		ShadowPausedAsyncTask.overrideExecutor(command ->
		{
			s_pendingTasks.incrementAndGet();
			s_background.execute(() ->
			{
				try
				{
					command.run();
				}
				finally
				{
					s_pendingTasks.decrementAndGet();
				}
			});
		});
	}

	/**
	 * Lets the background tasks and the main looper run until both are idle.
	 */
	static void settle()
	{
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			while ( s_pendingTasks.get() > 0 )
			{
				Thread.yield();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ( !shadowOf(Looper.getMainLooper()).isIdle() || s_pendingTasks.get() > 0 );
	}

	/**
	 * Settles, draws a frame and prints what the app did.
	 */
	private void report()
	{
		settle();
		drawFrame(activity());
		for ( String[] event; (event = GrumpyActivity.pollUserEvent()) != null; )
		{
			System.out.println("event " + event[0] + (event[1] != null ? " " + event[1] : ""));
		}
		for ( Intent intent; (intent = shadowOf(activity()).getNextStartedActivity()) != null; )
		{
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			String text = (inner != null ? inner : intent).getStringExtra(Intent.EXTRA_TEXT);
			System.out.println("started " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "") + (text != null ? " text: " + text : ""));
		}
		List<Notification> notifications = shadowOf(activity().getSystemService(NotificationManager.class)).getAllNotifications();
		for ( ; m_printedNotifications < notifications.size(); m_printedNotifications++ )
		{
			Notification notification = notifications.get(m_printedNotifications);
			System.out.println("notification " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
