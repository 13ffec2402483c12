package galrato.msl.datasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Waits for the conf threads of a DataSocket, and counts its data events.
 */
class DSWait {
    // Waits up to 10 s for the condition.
    static void Until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(cond.getAsBoolean());
    }

    // Waits for the status and checks it holds.
    static void Status(DataSocket ds, int iStatus) throws InterruptedException {
        for (int i = 0; i < 200 && ds.getStatus() != iStatus; i++)
            Thread.sleep(50);
        assertEquals(ds.getLastMessage(), iStatus, ds.getStatus());
    }

    // Counts the data events of ds.
    static AtomicInteger DataEvents(DataSocket ds) {
        AtomicInteger iCount = new AtomicInteger();
        ds.addDSOnDataUpdatedListener(e -> iCount.incrementAndGet());
        return iCount;
    }
}
