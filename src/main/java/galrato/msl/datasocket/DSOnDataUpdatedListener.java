package galrato.msl.datasocket;

import java.util.EventListener;

/**
 * Listener interface whose single callback receives a DSOnDataUpdatedEvent.
 */
public interface DSOnDataUpdatedListener extends EventListener {
	public void DSOnDataUpdated(DSOnDataUpdatedEvent e);
}
