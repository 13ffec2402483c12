package galrato.msl.datasocket;

import java.util.EventListener;

/**
 * Listener interface whose single callback receives a DSOnStatusChangedEvent.
 */
public interface DSOnStatusChangedListener extends EventListener {
	public void DSOnStatusChanged(DSOnStatusChangedEvent e);
}
