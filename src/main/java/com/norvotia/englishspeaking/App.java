package com.norvotia.englishspeaking;

import android.app.Application;
import android.text.TextUtils;

import network.Downsampler;
import network.DrawableConverter;

public class App extends Application
{

	public static final String TAG = App.class.getSimpleName();
	private DrawableConverter requestQueue;
	private static App sInstance;


	@Override
	public void onCreate()
	{
		super.onCreate();
		// getInstance returns null until this line has run.
		sInstance = this;
	}

	public static synchronized App getInstance()
	{
		return sInstance;
	}

	public DrawableConverter getRequestQueue()
	{
		// Created on first use and then reused for the life of the application.
		if ( requestQueue == null )
		{
			requestQueue = toolbox.RequestQueueFactory.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	public < T > void addToRequestQueue( Downsampler< T > req , String tag )
	{
		// A null or empty tag falls back to TAG.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}


}
