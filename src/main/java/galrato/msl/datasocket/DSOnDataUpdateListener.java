package galrato.msl.datasocket;

import java.util.EventListener;

/**
 * Listener interface whose single callback receives a DSOnDataUpdateEvent.
 */
public interface DSOnDataUpdateListener extends EventListener {
	public void DSOnDataUpdate(DSOnDataUpdateEvent e);
}
