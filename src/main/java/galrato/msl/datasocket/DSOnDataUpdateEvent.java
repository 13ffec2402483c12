/*
 * Event carrying only its source; DSOnDataUpdateListener's callback receives it.
 */
package galrato.msl.datasocket;

import java.util.EventObject;

public class DSOnDataUpdateEvent extends EventObject {
	public DSOnDataUpdateEvent(Object source) {
		super(source);
	}
}
