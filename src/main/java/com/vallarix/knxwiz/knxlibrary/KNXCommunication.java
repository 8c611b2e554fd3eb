/*
 * Keeps one process-wide KNX network link in a static field and offers helpers around it. They
 * check that the link is set and open, close and clear it, build a Calimero
 * ProcessCommunicatorImpl over it and send a one-byte group write on an AsyncTask. setLink must
 * run first. Until then, and after killLink, isLinkActive is false, getCommunicator returns null
 * and sendCEMI does nothing.
 */
package com.vallarix.knxwiz.knxlibrary;

import android.os.AsyncTask;

import com.vallarix.knxwiz.common.Common;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.IndividualAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.cemi.CEMILData;
import tuwien.auto.calimero.exception.KNXTimeoutException;
import tuwien.auto.calimero.link.KNXLinkClosedException;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.log.LogManager;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;

public class KNXCommunication {

  private static final String TAG = "knxLibrary - KNXCommunication";
  
  /**
   * Static, so every caller and instance shares the same link.
   */
  private static KNXNetworkLink knxNetLink;
	
  public KNXCommunication(){
  	Common.log(5, TAG, "KNXCommunication: construtor");
  }
  
  protected static void setLink(KNXNetworkLink connection){
  	knxNetLink = connection;
  }
  
  public static boolean isLinkActive(){
  	if (knxNetLink == null || !knxNetLink.isOpen()) return false;
  	return true;
  }
  
  /**
   * Closes the link only if it is open, logging its log service before and after. The field is
   * cleared in every case, so later checks report no link.
   */
  public static void killLink(){
  	if (isLinkActive()){
  		Common.log(3, TAG, "killLink: log of conn pre-kill: " + LogManager.getManager().getLogService(knxNetLink.getName()).toString());
  		knxNetLink.close();
  		Common.log(3, TAG, "killLink: log of conn post-kill: " + LogManager.getManager().getLogService(knxNetLink.getName()).toString());
  	}
  	knxNetLink = null;
  }
  
  /**
   * Returns null when there is no open link, or when Calimero reports it closed while the
   * communicator is being built.
   */
  public static ProcessCommunicatorImpl getCommunicator(){
  	ProcessCommunicatorImpl communicator = null;
  	if (isLinkActive()){
      try {
  			communicator = new ProcessCommunicatorImpl (knxNetLink);
  		} catch (KNXLinkClosedException e) {
  			Common.log(5, TAG, "getCommunicator: ERROR building ProcessCommunicator - " + e.getMessage());
  		}
  	}
  	return communicator;  	
  }
  
  /**
   * Returns silently when there is no open link. Otherwise the send runs in the background, so
   * returning here does not mean the value was written.
   */
  public static void sendCEMI(GroupAddress grpAdr, byte value){
  	if (!isLinkActive()) return;

    // a group value write: TPCI and APCI (0x00 0x80), then the one-byte value
    final byte svalue[] = new byte[] { 0, (byte) 0x80, value };
    // a client sends its group writes as cEMI L_Data.req (0x11)
    CEMILData ldata = new CEMILData(CEMILData.MC_LDATA_REQ,
        new IndividualAddress(0), grpAdr, svalue, Priority.LOW, true, 6);
    new WriteToKNX(knxNetLink, ldata).execute();
  }

  /**
   * Each task keeps the link and frame it was created with and sends them once.
   */
  private static class WriteToKNX extends AsyncTask <Void, Void, Void> {

  	public KNXNetworkLink link;
  	public CEMILData msg;
  	
  	public WriteToKNX(KNXNetworkLink link, CEMILData ldata){
  		this.link = link;
  		this.msg = ldata;
  	}
  	
      @Override
      protected Void doInBackground(Void... v){        	
          // This uses the link checked in sendCEMI; if killLink closed it since, the send fails
          // as link closed. Failures are only logged; no result reaches the caller.
          try {
							link.send(msg, true); //blocking
							Common.log(5, TAG, "WriteToKNX: doInBackground: successfully executed");
          } catch (KNXTimeoutException e) {
        		Common.log(5, TAG, "WriteToKNX: doInBackground: ERROR timeout - " + e.getMessage());
          } catch (KNXLinkClosedException e) {
        		Common.log(5, TAG, "WriteToKNX: doInBackground: ERROR link closed - " + e.getMessage());
					} 					
          return null;
      }
  }  

}
