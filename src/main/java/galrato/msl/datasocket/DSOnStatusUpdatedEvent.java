/*
 * Event carrying only its source; DSOnStatusUpdatedListener's callback receives it.
 */
package galrato.msl.datasocket;

import java.util.EventObject;

public class DSOnStatusUpdatedEvent extends EventObject {
	public DSOnStatusUpdatedEvent(Object source) {
		super(source);
	}
}
