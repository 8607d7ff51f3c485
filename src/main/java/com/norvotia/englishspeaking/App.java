/*
 * Keeps the Application instance in a static field once onCreate runs, and builds one shared
 * Volley request queue on first use, which addToRequestQueue tags and fills.
 */
package com.norvotia.englishspeaking;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class App extends Application
{

	public static final String TAG = App.class.getSimpleName();
	private RequestQueue requestQueue;
	private static App sInstance;


	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
	}

	public static synchronized App getInstance()
	{
		return sInstance;
	}

	public RequestQueue getRequestQueue()
	{
		if ( requestQueue == null )
		{
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	public < T > void addToRequestQueue( Request< T > req , String tag )
	{
		// A null or empty tag falls back to the class's simple name, so every queued request
		// carries a tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}


}
