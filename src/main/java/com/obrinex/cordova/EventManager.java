/*
 * Broadcasts an action string to the BaseEventListener objects held in an EventListenerList.
 */
package com.obrinex.cordova;

import java.util.EventListener;

public class EventManager {

	public interface BaseEventListener extends EventListener {

	    void execute(String action);
	    
	}
 
	private EventListenerList listenerList = new EventListenerList();

	public void addListener(BaseEventListener listener) {
		listenerList.add(BaseEventListener.class, listener);
	}

	public void removeListener(BaseEventListener listener) {
		listenerList.remove(BaseEventListener.class, listener);
	}

	public void fireEvent(String action) {
		// Listeners run in registration order; the array holds type/listener pairs, so each
		// listener sits at an odd index.
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2) {
			((BaseEventListener)listeners[i + 1]).execute(action);
	    }
	}

}
