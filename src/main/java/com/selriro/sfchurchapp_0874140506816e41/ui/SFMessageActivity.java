/*
 * Shows a leave-the-app screen that opens the link in the application's currentLink in an outside
 * viewer, then closes itself, when the continue button is tapped. onCreate sets the layout once,
 * while onResume records this screen on the application, sets the current section position to -1,
 * and wires the title bar and the continue button. Here the menu button is restyled as a close
 * icon and only closes the screen, while the listen button opens the downloads screen.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;

public class SFMessageActivity extends Activity {

	private SFApplication mApplication;
	private SFConfig mConfig;
	private SFAppData mAppData;
	private TextView mContinueButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		// requestWindowFeature has to come before setContentView on the next line, or Android
		// raises an error.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.sf_leaving_app);
 		if(!SFConfig.isTablet()){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		
	    mApplication = SFApplication.getInstance();
	    mAppData = new SFAppData();

	    
	}

	protected void onResume(){
		super.onResume();	
		mApplication.logScreen("link");
    	mApplication.setCurrentActivity(this);
    	mApplication.currentViewTag = "leavingapp";
    	// No section is current while this screen shows, so the position is set to -1.
    	mApplication.currentSectionPosition = -1;
    	
    	mConfig = new SFConfig();
   	 	
    	loadInterface();
    	
    	//Click event on continue button
    	
    	mContinueButton = (TextView) findViewById(R.id.continue_button);
    	// The continue button takes the nav colour, which needs mConfig assigned just above.
    	mContinueButton.setBackgroundColor(Color.parseColor("#"+mConfig.mNavColor));
    	mContinueButton.setOnClickListener(new View.OnClickListener() 
   		{
			@Override
			public void onClick(View v) 
	   		{
		    	// The link is parsed, the event logged and the viewer started before finish(); if
		    	// any step throws, for example when no app can handle the link, the exception is
		    	// only logged and this screen stays open.
		    	try {
				    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(mApplication.currentLink));
				    mApplication.logEvent("leave_app", "link");
				    startActivity(browser);
				    finish();
				    } catch(Exception e) {
					Log.d("URI", "Exception: "+e.getLocalizedMessage());	
				}
	 		}
	 	});
    	
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
	}
		
	/**
	 * Here opennav closes this screen with a slide to the right instead of toggling the menu;
	 * listennav closes an open menu, then starts the downloads screen.
	 */
	private View.OnClickListener navItemListener(final String action){
		
		View.OnClickListener listener = new View.OnClickListener(){

			public void onClick(View v) {
				if(action.equals("opennav")){
		            finish();
			    	overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
			    }
				
				if(action.equals("listennav")){
					if(mApplication.isNavOpen==true){
						SFSharedUIMethods.closeMenu();
					}

					Intent intent = new Intent(mApplication.getCurrentActivity(),SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			    }
				
			}
			
		};	
		return listener;
	}
	
	/**
	 * 
	 * Method - loadInterface()	
	 * 			Sets the title bar colour and title and the nav buttons.
	 */
	private void loadInterface()
	{
		
	    SFConfig config = new SFConfig();
	    
		LinearLayout titleBarLayout = (LinearLayout)findViewById(R.id.navMenuContainer);
		titleBarLayout.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
	
		TextView titleBarView = (TextView)findViewById(R.id.navMenuTitle);
		titleBarView.setText(config.mAppTitle);
		
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));
		
		ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));
		
		layoutSetup();
		
	}
	
	/**
	 * Gives the menu button 10 dp of top and bottom padding, converted through getDP, and swaps
	 * its image to a close icon that matches the opennav action, which finishes the screen.
	 */
	private void layoutSetup(){
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10));
		openNav.setImageResource(R.drawable.sf_control_x_regular);

	}
	
	
}
