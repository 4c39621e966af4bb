package com.dorrelio.grumpy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the game's activity. Its content view is a RelativeLayout, and user events wait in
 * order until the game takes them with pollUserEvent.
 */
public class GrumpyActivity extends Activity
{
	private static final Queue<String[]> s_userEvents = new ConcurrentLinkedQueue<>();

	private RelativeLayout m_rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_rootLayout = new RelativeLayout(this);
		setContentView(m_rootLayout);
	}

	public RelativeLayout getRootLayout()
	{
		return m_rootLayout;
	}

	/**
	 * Any thread may enqueue. data may be null.
	 */
	public void enqueueUserEvent(String name, String data)
	{
		s_userEvents.add(new String[] { name, data });
	}

	/**
	 * The game side's call: the oldest event as { name, data }, or null when there is none.
	 */
	public static String[] pollUserEvent()
	{
		return s_userEvents.poll();
	}
}
