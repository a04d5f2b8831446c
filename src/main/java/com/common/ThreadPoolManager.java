/*
 * Hands tasks to one process-wide fixed pool of 15 threads, built on the first getInstance call;
 * the lock makes concurrent first calls share one instance. Tasks submitted while all 15 threads
 * are busy wait in the pool's queue until one is free.
 */
package com.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
	private static final int MAX_SIZE = 15;  
	private ExecutorService fixedThreadPool;
	private ThreadPoolManager(){  
		fixedThreadPool = Executors.newFixedThreadPool(MAX_SIZE);	
	}  	
    private static final Object lock = new Object();  
    private static ThreadPoolManager instance = null;  
    
    public static ThreadPoolManager getInstance(){
    	synchronized (lock) {
    		if(instance == null){
    			instance = new ThreadPoolManager();
    		}
    		return instance;
		}
    }
    
    public void execute(Runnable thr){
    	fixedThreadPool.execute(thr);
    }
}
