/*
 * Guards one shared resource with a single fair permit that every instance shares; callers pair
 * beginAccess with endAccess, while canAccess only peeks.
 */
package com.quasavo.backupsms;

import java.util.concurrent.Semaphore;

public class AccessSemaphore {
	private static final Semaphore available = new Semaphore(1, true);
		
    public Boolean canAccess() {
    	if (available.availablePermits() > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public void beginAccess() {        
        try {
			available.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}                        
    }
    
    public void endAccess() {
        available.release();
    }	
}
