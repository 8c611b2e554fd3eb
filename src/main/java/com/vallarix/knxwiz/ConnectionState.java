/*
 * Shows the connection state as a green, red or yellow icon on a menu item, and turns a run of
 * quick taps on that icon into a hidden mode. updateByIntent reads the "conn_state" extra, stores
 * open or not-open in the static currentState and calls update; initialUpdate redraws from that
 * stored value. Because the state and the tap counters are static, they carry over to any new
 * instance.
 */
package com.vallarix.knxwiz;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.vallarix.knxwiz.common.Common;

import java.util.Date;

public class ConnectionState {
	private final String TAG = "knxWiz - ConnectionState";
	
	private Context context;
	private MenuItem connStateIndicator;
	private static boolean currentState = false;
	
	private static Date lastClickDate = null;
	private static int numberOfClicks = 0;
	
	public ConnectionState(final Context context, MenuItem stateIndicator) {
		this.context = context;
		connStateIndicator = stateIndicator;
		
		connStateIndicator.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Date currentDate = new Date();
				
				// more than five quick taps in a row start the hidden mode
				if (lastClickDate != null) {
					// A tap within 500 ms of the previous one adds to the run and a slower one
					// resets it to 0, so the hidden mode starts on the seventh tap of a quick run
					// and again on each quick tap after it.
					if (currentDate.getTime() - lastClickDate.getTime() < 500) {
						numberOfClicks++;
					} else
						numberOfClicks = 0;
				}
				
				lastClickDate = currentDate;
				
				if (numberOfClicks > 5)
					hiddenFunction();
				
				// Returning false leaves the tap unconsumed, so the menu's normal click handling
				// still runs.
				return false;
			}
		});
	}
	
	public void initialUpdate() {
		Common.log(5,TAG,"initialUpdate: started");
		update((currentState) ? 1 : -1);
	}

	public void updateByIntent(Intent intent) {
		Common.log(5,TAG,"updateByIntent: entrou");
		
		boolean newState = false;
		String connState = intent.getStringExtra("conn_state");
		
		if (connState != null) {
			if (connState.equals("open")) {
				Common.log(5,TAG,"updateByIntent: connection is open");
				newState = true;
			} else if (connState.equals("closed")) {
				Common.log(3,TAG,"updateByIntent: connection is closed");
			} else if (connState.equals("updating")) {
				Common.log(3,TAG,"updateByIntent: connection is being updated");
				// Updating shows yellow and returns early, leaving currentState as it was.
				update(0);
				return;
			} else {
				Common.log(1,TAG,"updateByIntent: connection is in an unknown state ("+connState+")");
			}
		} else
			Common.log(1,TAG,"updateByIntent: problem with intent");
		
		// A missing or unknown value leaves newState false, so it is stored and shown as closed.
		if (newState != currentState) {
			currentState = newState;
		}
		
		update((newState) ? 1 : -1);
		
		Common.log(5,TAG,"updateByIntent: terminou");
	}

	protected void update(int connectionState) {
		Common.log(5,TAG,"update: started; will set to '"+connectionState+"'");
		
		int traficLight = R.drawable.device_action_color_yellow_small;
		
		// 1 gives green and -1 red; any other value, such as the 0 for updating, keeps yellow.
		switch (connectionState) {
			case 1: traficLight = R.drawable.device_action_color_green_small; break;
			case -1: traficLight = R.drawable.device_action_color_red_small; break;
		}
		
		Common.log(10,TAG,"update: trafficLight='"+traficLight+"', drawable='"+context.getResources().getDrawable(traficLight)+"'");
		
		connStateIndicator.setIcon(context.getResources().getDrawable(traficLight));
	}
	
	private void hiddenFunction() {
		Common.shortToast(context, R.string.toast_general_genericMessage, "Hidden mode started");
		
		if (context.getClass() == MainActivity.class)
			MainActivity.hiddenFunction();
	}
}
