/*
 * Common base for the SDK's screens that sets up the context, theme and layout defensively.
 * attachBaseContext wraps the incoming context through an optional class found by name. onCreate
 * checks the current theme before the superclass creates the activity, and setContentView turns a
 * layout inflation failure into a logged finish. It also maps the action bar Home item to Up or
 * Back navigation.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.MenuItem;

import com.ralrolor.mobihelp.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseActionBarActivity extends ActionBarActivity{
	
	/**
	 * Icon attributes a theme must define; if any is missing, applyThemeFallback switches to
	 * Theme.Mobihelp.
	 */
	private static final int[] themeAttributes =  {
		R.attr.mh_ic_attach,
		R.attr.mh_ic_conversations,
		R.attr.mh_ic_menu_contact_us,
		R.attr.mh_ic_menu_search,
		R.attr.mh_ic_menu_submit,
		R.attr.mh_ic_send
	};
	
	private boolean isCalligraphyPresent() {
		try {
		    if (Class.forName("uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper") != null) {
		    	return true;
		    }
		} catch (ClassNotFoundException e) {
		}
		return false;
	}
	
	private Class getCalligraphyClass(){
		try {
			return Class.forName("uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper");
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	private void applyThemeFallback(){
		try{
			TypedArray a = getTheme().obtainStyledAttributes(themeAttributes);
			// getIndexCount counts only the attributes the theme actually defines, so a custom
			// theme defining five of these six falls back.
			if ( a==null || a.getIndexCount()<themeAttributes.length ){
				setTheme(R.style.Theme_Mobihelp);
				Log.e("MOBIHELP_WARNING", "Error with the theme set for Mobihelp SDK, falling back to default theme (Theme.Mobihelp). If you use custom theme, this is very likely due to missing Mobihelp theme resources (mh_ic_*)");
			}
			a.recycle();
		}
		catch(Exception e){
			
		}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		String msg = null;
		Exception exception = null;
		// The wrapper's static wrap(Context) is called by reflection, so the class is optional at
		// run time; if the call fails, the error is logged and the plain context is attached
		// below.
		if ( isCalligraphyPresent() ){
			try{
				if ( getCalligraphyClass()!=null ){
					Method wrap = getCalligraphyClass().getMethod("wrap", Context.class);
					// Returning here keeps the plain context from being attached a second time.
					super.attachBaseContext((Context) wrap.invoke(getCalligraphyClass(), newBase));
					return;
				}
			}
			catch(SecurityException e){
				exception = e;
				msg = e.getMessage();
			}
			catch (NoSuchMethodException e) {
				exception = e;
				msg = e.getMessage();
			} catch (IllegalAccessException e) {
				exception = e;
				msg = e.getMessage();
			} catch (IllegalArgumentException e) {
				exception = e;
				msg = e.getMessage();
			} catch (InvocationTargetException e) {
				exception = e;
				msg = e.getMessage();
			}
			if ( exception!=null ){
				Log.d("MOBIHELP_WARNING", msg, exception);
			}
		}
		super.attachBaseContext(newBase);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fallback theme is set before super.onCreate so it is in place before any layout is
		// inflated.
		applyThemeFallback();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			String parentActivityName = NavUtils.getParentActivityName(this);
			if ( parentActivityName ==null ) {
				onBackPressed();
			}
			else{
				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		try{
			super.setContentView(layoutResID);
		}
		catch(InflateException e){
			finish();
			Log.e("MOBIHELP_WARNING", "InflateException in MobihelpSDK : If you use custom theme, this is very likely due to missing/invalid Mobihelp theme resources (mh_ic_*)",e);
		}
	}

}
