/*
 * Event carrying only its source; DSOnStatusChangedListener's callback receives it.
 */
package galrato.msl.datasocket;

import java.util.EventObject;

public class DSOnStatusChangedEvent extends EventObject {
	public DSOnStatusChangedEvent(Object source) {
		super(source);
	}
}
