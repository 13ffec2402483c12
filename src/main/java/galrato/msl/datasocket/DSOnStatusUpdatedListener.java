package galrato.msl.datasocket;

import java.util.EventListener;

/**
 * Listener interface whose single callback receives a DSOnStatusUpdatedEvent.
 */
public interface DSOnStatusUpdatedListener extends EventListener {
	public void DSOnStatusUpdated(DSOnStatusUpdatedEvent e);
}
