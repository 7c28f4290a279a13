/*
 * Keeps the screen on while work is in progress, using one process-wide instance that holds a
 * dim-screen wake lock which also wakes the device when acquired. setup creates the instance and
 * acquires the lock. enter and leave count visitors and release the lock when the count drops to
 * zero. A separate client count empties the room when its last client unregisters, and the static
 * s_ and ds_ methods throw if setup has not run.
 */
package com.pelbeza.app.android.ff.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class LightedGreenRoom {

	private static String tag = "LightedGreenRoom";
	private static LightedGreenRoom s_self = null;
	private Context ctx = null;
    PowerManager.WakeLock wl = null;
    private int clientCount = 0;
    private int count;
        
	private LightedGreenRoom(Context inCtx){
		ctx = inCtx;
        wl = createWakeLock(ctx);
	}
	
	/**
	 * Only the first call's context is kept. enter never acquires the lock, so once the room
	 * empties setup must run again to relight it: enter then leave releases the lock at 0, and a
	 * later enter returns 1 with the lock still off.
	 */
	public static void setup(Context inCtx){
		if (s_self == null){
			Log.i(tag, "creating light room and lighting it");
			s_self = new LightedGreenRoom(inCtx);
			s_self.turnOnLights();
		} if (!s_self.wl.isHeld()){
			s_self.turnOnLights();
		}
	}
	
	public static boolean isSetup(){
		return (s_self != null);
	}
	
	public synchronized int enter(){
		count++;
		Log.i(tag, "A new visitor: count " + count);
		return count;
	}
	
	public synchronized int leave(){
		Log.i(tag, "Leaving room: count at the call " + count);
		// Leaving an empty room keeps the count at 0 instead of letting it go negative.
		if (count == 0){
			return count;
		} else {
			count--;
			if (count == 0){
				turnOffLights();
			}
			return count;
		}
	}
	
	public synchronized int getCount(){
		return count;
	}	

    private void turnOnLights(){
    	Log.i(tag, "Turning on light");
        wl.acquire();
    }

    private void turnOffLights(){
        if (wl.isHeld()){
            Log.i(tag, "Releasing wake lock. No more visitors");
            wl.release();
        }
    }

    private PowerManager.WakeLock createWakeLock(Context inCtx){    	
        PowerManager pm = (PowerManager)inCtx.getSystemService(Context.POWER_SERVICE);        
        return pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
    }
    
    private int registerClient(){
    	++clientCount;
    	return clientCount;
    }
    
    private int unRegisterClient(){
    	if (clientCount == 0){
    		return 0;
    	} else {
    		--clientCount;
    		if (clientCount == 0){
    			emptyTheRoom();
    		}
    		return clientCount;    		
    	}
    }
        
    /**
     * Resets the visitor count to 0 at once, whatever its value, and releases the lock if it is
     * held.
     */
    public synchronized void emptyTheRoom(){
    	count = 0;
    	turnOffLights();
    }    
    
	public static int s_enter(){
		assertSetup();
		return s_self.enter();
	}
	
	public static int s_leave(){
		assertSetup();
		return s_self.leave();
	}
	
	public static void ds_emptyRoom(){
		assertSetup();
		s_self.emptyTheRoom();
	}
	
	public static void s_registerClient(){
		assertSetup();
		s_self.registerClient();
	}
	
	public static void s_unRegisterClient(){
		assertSetup();
		s_self.unRegisterClient();
	}
	
	private static void assertSetup(){
		if (s_self == null){
			Log.w(tag, "Call setup first");
			throw new RuntimeException("Set up green room first");
		} 
	}
}
