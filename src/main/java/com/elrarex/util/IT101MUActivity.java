/*
 * Runs smart card work on a worker thread against a USB reader accessed through the IReader
 * interface, and forwards progress to handleSCMessage on the UI thread. ExecuteCard starts a
 * subclass-supplied SCThread only when no run is active. The thread creates and opens the reader,
 * calls RunCommands, and posts Events ordinals as message codes. The idle flag links the two
 * sides: it is cleared at start and restored in the thread's finally block.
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

import com.elrarex.ccid.IReader;
import com.elrarex.ccid.IT101MU;
import com.elrarex.smartcard.Card;
import com.elrarex.smartcard.SCException;

public abstract class IT101MUActivity extends Activity {
	
	private SCThread scThread=null;
	/**
	 * ExecuteCard starts a new thread only while this is true, and the thread's finally block
	 * restores it.
	 */
	private boolean idle=true;
	private boolean debugEnabled=false;
	private boolean nfcEnabled=false;
	
	/**
	 * Changed by the lifecycle callbacks only while a card thread is active.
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
	 * Read when the thread creates the reader; if set, the reader logs at its APDU level.
	 */
	protected void DebugCommand()  {
		debugEnabled=true;
	}
	

	/**
	 * Called on the card thread under its lock, so it cannot race with abort.
	 */
	protected IReader createReader() {	
		Log.v("IT100MURActivity","Creating IT-100MU(R) Reader");
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.elrarex.smartcard.USB_PERMISSION"), 0);
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		return new IT101MU(permissionIntent,manager);
	}

   protected abstract class SCThread extends Thread {
		/**
		 * Null until run assigns it; abort and the finally block both check for null.
		 */
		private IReader reader=null;
		private boolean aborted=false;
		private boolean readerOpened=false;
	    @Override
	    public final void run() {
	        super.run();
	        try {
	        	// Holds the same lock as abort, so an abort either prevents creation or sees the
	        	// new reader and closes it.
	        	synchronized(this) {
	        		if(aborted) return;
	        		reader=createReader();
	        		if(debugEnabled) reader.logLevel(IT101MU.LOG_APDU);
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
                // Sent before the abort check, so an abort after opening still reports the
                // connection.
                SendMessage(Events.READER_CONNECTED);
	        	if(aborted) return;
	            SendMessage(Events.RUN_COMMANDS_BEFORE);
	        	RunCommands();
            	SendMessage(Events.RUN_COMMANDS_AFTER);
        		SendMessage(Events.APPLICATION_EVENT);
                Log.v("IT100MURActivity","APPLICATION_EVENT");
	        } catch (Exception e) {
	        	// Exceptions from opening, RunCommands or the card waits are posted here, with the
	        	// exception in msg.obj.
	        	SendMessage(Events.RUN_COMMANDS_ERROR,e);
	         	e.printStackTrace();
	        } finally {
	        	// Also runs after the early returns and after errors: the reader is closed, and
	        	// ExecuteCard can start again.
	        	if(reader!=null) reader.Close();
	        	idle=true;
	        }
	    }
	    protected void RunCommands() throws SCException {
	    }
	    /**
	     * Waits for card detection, connects using the class name and protocol mask, and then
	     * posts CARD_INSERTED.
	     */
	    protected final Card ConnectCard(String className,byte protocolMask) throws SCException {
	 		SendMessage(Events.WAITING_CARD_INSERT);
	 		reader.WaitCardEvent(IT101MU.CARD_EVENT_DETECED);
	 		Card card=reader.ConnectCard(className,protocolMask);
	        SendMessage(Events.CARD_INSERTED);
	 		return card;
	    }
        protected void WaitCardInserted() throws SCException {
            SendMessage(Events.WAITING_CARD_INSERT);
            reader.WaitCardEvent(IT101MU.CARD_EVENT_DETECED);
            SendMessage(Events.CARD_INSERTED);
        }
        protected void WaitCardRemoved() throws SCException {
            SendMessage(Events.WAITING_CARD_REMOVE);
            reader.WaitCardEvent(IT101MU.CARD_EVENT_REMOVED);
            SendMessage(Events.CARD_REMOVED);
        }

		/**
		 * Interrupts the thread only after the reader has opened; the retry loop checks aborted by
		 * itself.
		 */
		public final synchronized void abort() {
			aborted=true;
			if(reader!=null) reader.Close();
			if(readerOpened) interrupt();
		}
	}

	protected abstract SCThread createSCThread();
	
	/**
	 * Ordinals are the message codes, from 0 to 11, so the order must not change.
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
	 * Bound to the looper of the thread that constructs the activity, so handleSCMessage runs
	 * there.
	 */
	private Handler messageHandler=new Handler() {
		public final void handleMessage(Message msg) {
			handleSCMessage(msg);
		}
	};
	
    protected abstract void handleSCMessage(Message msg);
	protected final void SendMessage(Events evt, Object extra) {
		Message msg=new Message();
		// Message code is the enum ordinal; for example, CARD_REMOVED is sent as 5.
		msg.what=evt.ordinal();
		if(extra!=null) msg.obj=extra;
		if(messageHandler!=null) messageHandler.sendMessage(msg);
	}
	/**
	 * Lets subclasses post their own codes; values above 11 avoid clashing with Events.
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
