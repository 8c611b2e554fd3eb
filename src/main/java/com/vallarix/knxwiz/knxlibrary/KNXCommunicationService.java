/*
 * Runs a background Android service that polls the KNX IP tunnel state from a handler. Each pass
 * of the runnable first checks the link held by KNXCommunication. If it is active, the pass
 * broadcasts "open". If not, the pass broadcasts "updating", reads the router address and port
 * from the default shared preferences, and starts an AsyncTask that builds a Calimero tunneling
 * link off the main thread. The task then stores the link through KNXCommunication.setLink and
 * broadcasts the outcome. The loop reschedules itself every connTestDelay seconds until
 * MainActivity.isActivityRunning is false, then kills the link and stops the service.
 */
package com.vallarix.knxwiz.knxlibrary;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.vallarix.knxwiz.MainActivity;
import com.vallarix.knxwiz.common.Common;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Date;

import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.medium.TPSettings;

public class KNXCommunicationService extends Service {
	 
	  private static final String TAG = "knxLibrary - KNXCommunicationService";
	 
	  /**
	   * Static, so one handler and its queue of pending callbacks are shared by every instance of
	   * this service.
	   */
	  private static final Handler handler = new Handler();
	  
	  /**
	   * Action of every status broadcast sent here. Receivers read the "conn_state" extra, which
	   * is "open", "updating", "inexistent" or "closed"; only onPostExecute adds a "time" extra as
	   * well.
	   */
	  public static final String BROADCAST_ACTION = "com.vallarix.knxwiz.knxcommservice";
	   
	  /**
	   * Written by both the runnable and onPostExecute just before each broadcast, so it only ever
	   * holds the most recently built status intent.
	   */
	  private Intent intent;
	  
	  private Runnable sendRunnable;
	 
	  @Override  
	  public IBinder onBind(Intent intent) {
	     
	    // Returning null means clients cannot bind; the service only works through start requests.
	    return null;
	  };
	 
	  @Override  
	  public void onCreate() {  
	 
		  Common.log(5, TAG, "onCreate: started");
		  
	    super.onCreate();
	     
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // Built once per service instance and reposted on every pass, so the removeCallbacks calls
	    // in onStart and onDestroy can find it.
	    sendRunnable = new ConnectionCheckRunnable(sharedPref);
	     
	    Common.log(5, TAG, "onCreate: finished");
	  }  
	 
	  @Override
	  public void onStart(Intent intent, int startid) {
	    
		  Common.log(5, TAG, "onStart: started");
	    
	    // Dropping any pending post before posting again means repeated start requests restart the
	    // loop with a 500 ms delay instead of running several loops at once.
	    handler.removeCallbacks(sendRunnable);
	    handler.postDelayed(sendRunnable, 500);
	    
	    Common.log(5, TAG, "onStart: finished");
	  }
	 
	  @Override
	  public void onDestroy() {
	     
		  Common.log(5, TAG, "onDestroy: started");
		  
	    // Stops the polling loop. The runnable ends the loop with stopSelf, which leads here.
	    handler.removeCallbacks(sendRunnable);
	    sendRunnable = null; 
	     
	    Common.log(5, TAG, "onDestroy: finished");
	    
	    super.onDestroy();
	  } 
		  
	  private class ConnectionCheckRunnable implements Runnable {
		  
		  private SharedPreferences sharedPref;
		  /**
		   * Seconds to wait before the next pass. It is assigned in both branches of run before
		   * the reschedule reads it, so its initial 0 is never used for scheduling.
		   */
		  private int connTestDelay;
		  
		  public ConnectionCheckRunnable(SharedPreferences sharedPreferences) {
			  
			  this.sharedPref = sharedPreferences;
			  
			  Common.log(5, TAG, "runableLocalClass: constructor executed (connTestDelay = '" + this.connTestDelay + "')");
		  }
		  
		  /**
		   * Broadcasts the connection status, tries to open the connection when it is not active
		   * and schedules itself again while the app is running.
		   */
		  public void run() {
			
			  Common.log(5, TAG, "runableLocalClass: started");
			  
			  if (KNXCommunication.isLinkActive()) {
				  
	    		  Common.log(3, TAG, "runableLocalClass: link already open, will not launch thread");
	    		  
	    		  // Created the description for the provided intent 
	    		  intent = new Intent(BROADCAST_ACTION);
	    		  // Will broadcast that connection is open
	    		  intent.putExtra("conn_state", "open");
	    		  getBaseContext().sendBroadcast(intent);
	    		  
	    		  // While the link stays open the check repeats every 10 s, whatever the
	    		  // configured interval is.
	    		  connTestDelay = 10;
	    	  } else {
	    		  
	    		  // Created the description for the provided intent 
	    		  intent = new Intent(BROADCAST_ACTION);
	    		  // Will broadcast that connection has not been tested
	    		  intent.putExtra("conn_state", "updating");
	    		  getBaseContext().sendBroadcast(intent);
	    		  
	    		  Common.log(3, TAG, "runableLocalClass: connection is not active, will try to open");
	    		  
	    		  String localIP = Common.getLocalIpAddress();
	              // Passed as the local port. Port 0 in an InetSocketAddress lets the system
	              // choose an ephemeral port.
	              String port = "0";
	              // the following default connTestDelay(10) value shouldn't ever be used, but is defined here just in case
	              connTestDelay = 10;
	              
	              // check if connTestDelay is valid and numeric
	              String connTestDelayStr = sharedPref.getString("connUpdateInterval", null);
	              try {
	            	  // Integer.parseInt(null) also throws NumberFormatException, so a missing
	            	  // preference keeps 10 as well. For example, "30" gives a 30 s wait, and "0"
	            	  // reposts with no delay.
	            	  connTestDelay  = Integer.parseInt(connTestDelayStr);
	      		  } catch (NumberFormatException nfe){
	      			  // leaves default value of 10
	      			  Common.log(5, TAG, "onCreate: connTestDelayStr not numeric: '" + connTestDelayStr + "'");
	      		  }
	              
	              // decide if connection will be via IP in local network or via the "external IP" (used for outside access)
	              boolean connectFromInternet = sharedPref.getBoolean("connectFromInternet", false);
	              String remoteIP;
	    	      String int_remoteIP = sharedPref.getString("knxRouterIP", null);
	    	      String ext_remoteIP = sharedPref.getString("knxRouterIpExternal", null);
	    	      String remotePort;
	    	      String int_remotePort = sharedPref.getString("knxRouterPort", null);
	    	      String ext_remotePort = sharedPref.getString("knxRouterPortExternal", null);
	    	      String useNATStr;
	    	      
	    	      // The external address is used only when connectFromInternet is set and both
	    	      // external values are non-empty. Otherwise the internal values are used even if
	    	      // they are null, and doInBackground then rejects them.
	    	      if (connectFromInternet && ext_remoteIP != null && !ext_remoteIP.equals("") && ext_remotePort != null && !ext_remotePort.equals("")) {
	    	    	  
	    	    	  remoteIP = ext_remoteIP;
	    	    	  remotePort = ext_remotePort;
	    	    	  // Passed as a String because the AsyncTask takes String varargs;
	    	    	  // doInBackground turns it back into a boolean.
	    	    	  useNATStr = "true";
	    	      } else {
	    	    	  remoteIP = int_remoteIP;
	    	    	  remotePort = int_remotePort;
	    	    	  useNATStr = "false";
	    	      }
	    	      
	    	      // A new task is created on each pass because an AsyncTask instance can be
	    	      // executed only once.
	    	      new MakeNewConnection().execute(localIP, port, remoteIP, remotePort, useNATStr);
	    	  }
    		  
			  // this executes even if connection is working... if it's not, it will try to open it before calling itself again
		      
		    	try {
		    		
		    		// This check runs after the connect task may already have started, so a task
		    		// can still finish and store a link after the service stopped.
		    		if (!MainActivity.isActivityRunning) {
	        			
	        			Common.log(1, TAG, "runableLocalClass: app not running; killing connection and service");
		    			
	        			KNXCommunication.killLink();  
	        			
	        			stopSelf();
	        			
	        			return;
	        		}
	        		
	        	} catch (Exception e) {
	        		
	        		Common.log(1, TAG, "runableLocalClass: app not running; killing connection and service");

	        		KNXCommunication.killLink();
	        		
	        		stopSelf();
	        		
	        		return;
	        	}
		    	
		    	// The delay is converted from seconds to milliseconds, so 10 becomes 10000.
		    	handler.postDelayed(this, connTestDelay*1000);  
		    }
	    }
	  
	  /**
	   * Builds the tunneling link on a background thread and reports it on the main thread in
	   * onPostExecute. Every failure inside the task becomes a null result.
	   */
	  private class MakeNewConnection extends AsyncTask<String, Void, KNXNetworkLink> {

          /* 
           * Arguments needed:
           * 
           * 		0. local IP
           * 		1. local port
           * 		2. remote IP
           * 		3. remote port
           * 		4. whether it is a NAT connection or not - String with "true" or "false")
           */
          @Override
          protected KNXNetworkLink doInBackground(String... args) {
        	  
        	  Common.log(5, TAG, "MakeNewConnection: doInBackground: started");
        	  
              KNXNetworkLink link = null;
              String tmp_localIP;
              String tmp_remoteIP;
              String tmp_localPortStr;
              String tmp_remotePortStr;
              int localPort;
              int remotePort;
              boolean useNAT;
              String tmp_useNATStr;
              
              // The five arguments must arrive in the order local IP, local port, remote IP,
              // remote port, NAT flag; run passes them in that order.
              if (args.length != 5) {
            	  
            	  Common.log(1, TAG, "MakeNewConnection: doInBackground: received wrong number of arguments ('" + args.length + "' vs '5' expected)");
            	  
            	  return null;
              }
              
              // expects local IP, local port, remote IP, remote port and useNAT/not
              tmp_localIP = args[0];
              tmp_localPortStr = args[1];
              tmp_remoteIP = args[2];
              tmp_remotePortStr = args[3];
              tmp_useNATStr = args[4];
              
              if (tmp_localIP == null) {
            	  
            	  Common.log(1, TAG, "MakeNewConnection: doInBackground: invalid local IP received (" + ((tmp_localIP==null)?"NULL":tmp_localIP) + ")");
            	  
            	  return null;
              } 
              
              if (tmp_remoteIP == null) {
            	  
            	  Common.log(1, TAG, "MakeNewConnection: doInBackground: invalid host IP received (" + ((tmp_remoteIP==null)?"NULL":tmp_remoteIP) + ")");
            	  
            	  return null;
              }
              
              try {
            	  // The "0" from run parses to 0. A null or non-numeric string throws and ends the
            	  // task with null.
            	  localPort  = Integer.parseInt(tmp_localPortStr);
      		  } catch (Exception e){

      			  Common.log(1, TAG, "MakeNewConnection: doInBackground: invalid port number received (" + ((tmp_localPortStr==null)?"NULL":tmp_localPortStr) + ") - " + e.getMessage());
      			  
      			  return null;
      		  }
              
              try {
            	  remotePort  = Integer.parseInt(tmp_remotePortStr);
      		  } catch (Exception e){

      			  Common.log(1, TAG, "MakeNewConnection: doInBackground: invalid port number received (" + ((tmp_remotePortStr==null)?"NULL":tmp_remotePortStr) + ") - " + e.getMessage());
      			  
      			  return null;
      		  }
              
              // Any value other than exactly "true" turns NAT off.
              useNAT = tmp_useNATStr.equals("true");
              
            // this creates the connection
              link = newLink(tmp_localIP, localPort, tmp_remoteIP, remotePort, useNAT);
            
              return link;
          }
          
          /* 
           * Arguments needed:
           * 
           * 		0. local IP
           * 		1. local port
           * 		2. remote IP
           * 		3. remote port
           * 		4. whether it is a NAT connection or not (boolean)
           */
          private KNXNetworkLink newLink(String localAddress, int localPort,
                  String remoteAddress, int remotePort, boolean nat) {
        	  
        	Common.log(5, TAG, "newLink: started");
        	
            InetSocketAddress local = null, remote = null;
            
            try {
            	
                // InetAddress.getByName accepts a literal address or a host name. A host name may
                // need a blocking DNS lookup, which is why this runs inside doInBackground.
                local = new InetSocketAddress(InetAddress
                        .getByName(localAddress), localPort);
                
            } catch (UnknownHostException e) {
            	
            	Common.log(1, TAG, "newLink: UnknownHostException when creating local socket");
                
                return null;
                
            } catch (Exception e) {
            	
            	Common.log(1, TAG, "newLink: general Exception when creating local socket");
            	
            	return null;
            }
            
            try {
            	
                remote = new InetSocketAddress(InetAddress
                        .getByName(remoteAddress), remotePort);
                
            } catch (UnknownHostException e) {
            	
            	Common.log(1, TAG, "newLink: UnknownHostException when creating host socket");
                
                return null;
                
            } catch (Exception e) {
            	
            	Common.log(1, TAG, "newLink: general Exception when creating host socket");
            	
            	return null;
            }
            
            Common.log(5, TAG, "newLink: vai tentar ligar de '" + local.getAddress() + ":" + local.getPort() + "' para '" + remote.getAddress() + ":" + remote.getPort() + "' " + (nat?"com NAT":"sem NAT"));
            
            KNXNetworkLinkIP ip = null;
            
            try {
            	
                // Calimero reports connection failures as KNXException. Interruption of the
                // connect is logged and returns null the same way.
                ip = new KNXNetworkLinkIP(
                            KNXNetworkLinkIP.TUNNELING, local, remote, nat,
                            TPSettings.TP1);
                
            }  catch (KNXException | InterruptedException e) {
            	
            	Common.log(1, TAG, "newLink: KNXException when creating IP Network Link - " + e.getMessage());
                
            	return null;
            }
            
            Common.log(5, TAG, "newLink: terminou");
            
            return ip;
        }
      
          @Override
          protected void onPostExecute(KNXNetworkLink knxLink) {
        	  
        	  Common.log(5, TAG, "MakeNewConnection: onPostExecute: started");
        	  
              super.onPostExecute(knxLink);
              
              // Created the description for the provided intent 
              intent = new Intent(BROADCAST_ACTION);
              
              // Add constant time:
              intent.putExtra("time", (new Date()).toString());
              
              boolean isConnectionOpen;
              
              // Null covers every early return in doInBackground and newLink, so "inexistent" does
              // not say which step failed.
              if (knxLink == null) {
            	  
            	  Common.log(1, TAG, "MakeNewConnection: onPostExecute: failed to reopen communication");
            	  
                  isConnectionOpen = false;
                  // Add connection status
                  intent.putExtra("conn_state", "inexistent");
                  
              } else {
            	  
            	  Common.log(5, TAG, "MakeNewConnection: onPostExecute: object exists and connection open");
            	  
                  // The link is handed to KNXCommunication even if isOpen reports false; the
                  // broadcast then says "closed".
                  KNXCommunication.setLink(knxLink);
                  
                  isConnectionOpen = knxLink.isOpen();
                  // Add connection status
                  intent.putExtra("conn_state", (isConnectionOpen?"open":"closed"));
              }
              
              // Broadcasts the Intent to receivers in this application.
              sendBroadcast(intent);
              
              
              Common.log(5, TAG, "MakeNewConnection: onPostExecute: finished");
          }
      }
	  
}
