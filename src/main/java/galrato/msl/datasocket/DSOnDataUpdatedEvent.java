/*
 * Event carrying only its source; DSOnDataUpdatedListener's callback receives it.
 */
package galrato.msl.datasocket;

import java.util.EventObject;

public class DSOnDataUpdatedEvent extends EventObject {
	public DSOnDataUpdatedEvent(Object source) {
		super(source);
	}
}
