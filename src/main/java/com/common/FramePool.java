/*
 * Keeps up to five objects in a thread-safe queue: addFrame appends at the tail and takeFrame pops
 * the head, so the oldest comes out first and an empty pool gives null. Every method locks the
 * list itself, not the pool object.
 */
package com.common;

import java.util.LinkedList;

public class FramePool<T> {
	private int MAX_SIZE = 5;
	private final LinkedList<T> mAvailableFrames = new LinkedList<T>();

	public T takeFrame() {
		T picture = null;
        synchronized (mAvailableFrames) {
            if (!mAvailableFrames.isEmpty()) {
            	picture = mAvailableFrames.pop();
            }
            return picture;
        }
	}
	
	public void addFrame(T frame){
        synchronized (mAvailableFrames) {
			mAvailableFrames.add(frame);
			// A sixth entry pushes out the head: adding F6 to F1..F5 leaves F2..F6.
			if(mAvailableFrames.size() > MAX_SIZE){
				mAvailableFrames.pop();
			}        	
        }
	}
	
	public int count(){
        synchronized (mAvailableFrames) {
        	return mAvailableFrames.size();
        }
	}
	
	public void clear(){
        synchronized (mAvailableFrames) {
        	mAvailableFrames.clear();
        }
	}
}
