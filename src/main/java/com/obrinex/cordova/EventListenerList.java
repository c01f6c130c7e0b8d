package com.obrinex.cordova;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EventListener;

public class EventListenerList implements Serializable {

	private static final long serialVersionUID = 3380052254831038130L;

	/**
	 * Pairs are stored flat: the type at an even index and its listener at the next odd one. The
	 * array is always replaced and never changed in place, so a caller holding an earlier array
	 * keeps a consistent snapshot.
	 */
	protected transient Object[] listenerList = new Object[0];

	public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
		if (listener == null) {
			return;
		}
		// Is the listener on the list?
		int index = -1;
		// The search runs from the end, so with duplicates the most recently added pair goes. The
		// type is compared by identity and the listener with equals.
		for (int i = listenerList.length - 2; i >= 0; i -= 2) {
			if ((listenerList[i] == type) && (listener.equals(listenerList[i + 1]))) {
				index = i;
				break;
			}
		}
		// If so, remove it
		if (index >= 0) {
			// Example: length 6 and index 2 give tmp length 4; slots 0 and 1 are copied, then old
			// 4 and 5 land at 2 and 3.
			Object[] tmp = new Object[listenerList.length - 2];
			// Copy the list up to index
			System.arraycopy(listenerList, 0, tmp, 0, index);
			// Copy from two past the index, up to
			// the end of tmp (which is two elements
			// shorter than the old list)
			if (index < tmp.length) {
				System.arraycopy(listenerList, index + 2,
						   tmp, index,
						   tmp.length - index);
			}
			// set the listener array to the new array
			listenerList = tmp;
          }
	}

	public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
		if (listener == null) {
			return;
		}
		int oldLists = listenerList.length;
		Object[] newLists = new Object[oldLists + 2];
		System.arraycopy(listenerList, 0, newLists, 0, oldLists);
		newLists[oldLists] = type;
		newLists[oldLists + 1] = listener;
		listenerList = newLists;
	}

	public <T extends EventListener> T[] getListeners(Class<T> type) {
		int count = getListenerCount(type);
		@SuppressWarnings("unchecked")
		T[] result = (T[])Array.newInstance(type, count);
		if (count > 0) {
			int k = 0;
			for (int i = 0; i < listenerList.length; i += 2) {
			    if (listenerList[i] == type) {
			    	// Slots are filled from the end, so the newest listener comes first.
			    	result[count - 1 - k] = (T) listenerList[i + 1];
			    	k++;
			    }
			}
		}
		return result;
	}

	public Object[] getListenerList() {
		return listenerList;
	}

	public int getListenerCount(Class<?> type) {
		int count = 0;
		for (int i = 0; i < listenerList.length; i += 2) {
			if (listenerList[i] == type) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Each listener takes two slots.
	 */
	public int getListenerCount() { return listenerList.length >> 1; }

	/**
	* Serializes this object's <code>listenerList</code>. It only serializes
	* the listeners that are <code>instanceof</code> <code>Serializable</code>.
	* If <code>listenerList</code> contains no listeners that are
	* serializable, then <code>writeObject()</code> writes just the
	* <code>null</code> terminator to <code>s</code>.
	*
	* @see #readObject
	*/
	private void writeObject(ObjectOutputStream s) throws IOException {
		Object[] lList = listenerList;
		s.defaultWriteObject();

		// Pairs whose listener is not Serializable are dropped; the null written after the loop
		// ends the sequence.
		for (int i = 0; i < lList.length; i += 2) {
			Object listener = lList[i + 1];
			if ((listener != null) && (listener instanceof Serializable)) {
				s.writeObject(lList[i]);
				s.writeObject(listener);
			}
		}
		s.writeObject(null);
	}

	/**
	* Deserializes the <code>listenerList</code> from the specified
	* <code>ObjectInputStream s</code>.
	*
	* @see #writeObject
	*/
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();

		Object listenerTypeOrNull;

		ArrayList<Object> list = new ArrayList<>();
		// Reads type and listener pairs until the null terminator from writeObject.
		while (null != (listenerTypeOrNull = s.readObject())) {
			list.add(listenerTypeOrNull);
			list.add(s.readObject());
		}
		listenerList = list.toArray();
	}
}
