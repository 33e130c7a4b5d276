/*
 * Runs smart card work for a USB reader on a background thread and reports its progress to the UI
 * thread as Handler messages. ExecuteCard starts the SCThread that a subclass supplies, but only
 * while idle. The thread builds the reader, retries opening it, runs the subclass's RunCommands
 * and posts Events values whose ordinals serve as message codes for handleSCMessage. The idle flag
 * is shared with the thread: it is cleared when a thread starts and set again in the thread's
 * finally block.
 */
package com.elrarex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrarex.ccid.IT100MUR;
import com.elrarex.smartcard.Card;
import com.elrarex.smartcard.SCException;

public abstract class IT100MURActivity extends Activity {
	
	private SCThread scThread=null;
	/**
	 * ExecuteCard starts a thread only while this is true, and the thread sets it back to true
	 * when run ends.
	 */
	private boolean idle=true;
	private boolean debugEnabled=false;
	private boolean nfcEnabled=false;
	
	/**
	 * Changed by onPause and onResume only while a card thread is running.
	 */
	boolean suspended=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    
	@Override
	protected void onResume() {
	    super.onResume();
	    Log.v("IT100MURActivity","onResume");
	    if(!idle) suspended=false;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    Log.v("IT100MURActivity","onPause");
	    if(!idle) suspended=true;
	}
	
	/**
	 * Read only when createReader builds the reader, so it must be set before ExecuteCard to take
	 * effect.
	 */
	protected void UseNFC(boolean use) {
		nfcEnabled=use;
	}	
	protected void ExecuteCard() {
        if(idle) {
            idle=false;
            scThread=createSCThread();
            scThread.start();
        }
	}
	
	/**
	 * Checked inside SCThread.run when the reader is created; if set, the reader logs at its CCID
	 * level.
	 */
	protected void DebugCommand()  {
		debugEnabled=true;
	}
	

	/**
	 * Called from the card thread, inside its synchronized block, which keeps reader creation
	 * ordered against abort.
	 */
	protected IT100MUR createReader() {	
		Log.v("IT100MURActivity","Creating IT-100MU(R) Reader");
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.elrarex.smartcard.USB_PERMISSION"), 0);
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		return new IT100MUR(permissionIntent,manager,nfcEnabled);
	}

   protected abstract class SCThread extends Thread {
		/**
		 * Stays null until run creates it, so both abort and the finally block check for null
		 * before closing.
		 */
		private IT100MUR reader=null;
		private boolean aborted=false;
		private boolean readerOpened=false;
	    @Override
	    public final void run() {
	        super.run();
	        try {
	        	// Shares the thread's lock with abort. An abort that comes first stops the thread
	        	// before any reader exists, and a later abort finds the reader assigned and closes
	        	// it.
	        	synchronized(this) {
	        		if(aborted) return;
	        		reader=createReader();
	        		if(debugEnabled) reader.logLevel(IT100MUR.LOG_CCID);
	        	}
	            SendMessage(Events.WAITING_READER_CONNECT);
	        	// retry opening the reader once a second until it is connected
	        	while(!readerOpened) {
	        		if(aborted) return;
		        	try {
		        		reader.Open();
		        		readerOpened=true;
		        	} catch(Exception e) {
		                Log.v("IT100MURActivity","sleep");
		                sleep(1000);
		        	}
	        	}
                // Posted before the aborted check, so an abort that arrives after opening still
                // reports the connection and then stops.
                SendMessage(Events.READER_CONNECTED);
	        	if(aborted) return;
	            SendMessage(Events.RUN_COMMANDS_BEFORE);
	        	RunCommands();
            	SendMessage(Events.RUN_COMMANDS_AFTER);
        		SendMessage(Events.APPLICATION_EVENT);
                Log.v("IT100MURActivity","APPLICATION_EVENT");
	        } catch (Exception e) {
	        	// Any exception from opening, RunCommands or the card helpers ends up here and
	        	// reaches the UI with the exception as msg.obj.
	        	SendMessage(Events.RUN_COMMANDS_ERROR,e);
	         	e.printStackTrace();
	        } finally {
	        	// Runs on every exit, including the early returns and errors, so the reader is closed
	        	// and ExecuteCard can start a new thread afterwards.
	        	if(reader!=null) reader.Close();
	        	idle=true;
	        }
	    }
	    protected void RunCommands() throws SCException {
	    }
	    /**
	     * Blocks until a card is detected, then connects with the given class name and protocol
	     * mask. WAITING_CARD_INSERT is posted before the wait and CARD_INSERTED after it.
	     */
	    protected final Card ConnectCard(String className,byte protocolMask) throws SCException {
	 		SendMessage(Events.WAITING_CARD_INSERT);
	 		reader.WaitCardEvent(IT100MUR.CARD_EVENT_DETECED);
	 		Card card=reader.ConnectCard(className,protocolMask);
	        SendMessage(Events.CARD_INSERTED);
	 		return card;
	    }
        protected void WaitCardInserted() throws SCException {
            SendMessage(Events.WAITING_CARD_INSERT);
            reader.WaitCardEvent(IT100MUR.CARD_EVENT_DETECED);
            SendMessage(Events.CARD_INSERTED);
        }
        protected void WaitCardRemoved() throws SCException {
            SendMessage(Events.WAITING_CARD_REMOVE);
            reader.WaitCardEvent(IT100MUR.CARD_EVENT_REMOVED);
            SendMessage(Events.CARD_REMOVED);
        }
	    protected void LEDControl(byte on) throws SCException {
	    	reader.LEDControl(on);
	    }
	    protected void BuzzerControl(byte on) throws SCException {
	    	reader.BuzzerControl(on);
	    }
	    protected void Config(byte config) throws SCException {
	    	reader.Config(config);
	    }
		/**
		 * Interrupts only once the reader is open. Before that, the retry loop checks aborted
		 * again within its one-second sleep.
		 */
		public final synchronized void abort() {
			aborted=true;
			if(reader!=null) reader.Close();
			if(readerOpened) interrupt();
		}
	}

	protected abstract SCThread createSCThread();
	
	/**
	 * Declaration order sets the message codes, from WAITING_READER_CONNECT = 0 to
	 * APPLICATION_EVENT = 11, so reordering the values changes what handleSCMessage receives.
	 */
	public enum Events {
		WAITING_READER_CONNECT,	READER_CONNECTED,
		WAITING_CARD_INSERT,	CARD_INSERTED,
		WAITING_CARD_REMOVE, 	CARD_REMOVED,
		WAITING_TARGET,			EMULATING_TARGET,
		RUN_COMMANDS_BEFORE,	RUN_COMMANDS_AFTER, RUN_COMMANDS_ERROR,
		APPLICATION_EVENT
	}
	
	
	/**
	 * Created while the activity is constructed, so messages posted from the card thread are
	 * handled on that thread's looper.
	 */
	private Handler messageHandler=new Handler() {
		public final void handleMessage(Message msg) {
			handleSCMessage(msg);
		}
	};
	
    protected abstract void handleSCMessage(Message msg);
	/**
	 * Uses the enum's ordinal as msg.what; for example, READER_CONNECTED arrives as 1.
	 */
	protected final void SendMessage(Events evt, Object extra) {
		Message msg=new Message();
		msg.what=evt.ordinal();
		if(extra!=null) msg.obj=extra;
		if(messageHandler!=null) messageHandler.sendMessage(msg);
	}
	/**
	 * Lets subclasses post their own codes. Values 0 to 11 overlap with Events ordinals.
	 */
	protected final void SendMessage(int what, Object extra) {
		Message msg=new Message();
		msg.what=what;
		if(extra!=null) msg.obj=extra;
		if(messageHandler!=null) messageHandler.sendMessage(msg);
	}
	protected final void SendMessage(Events evt) {
		SendMessage(evt,null);
	}

}
