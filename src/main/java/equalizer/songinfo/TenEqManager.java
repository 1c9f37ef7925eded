/*
 * Held in an AtomicReference, yet isEnabled uses no instance state; it only asks EqSupport.
 */
package equalizer.songinfo;

import java.util.concurrent.atomic.AtomicReference;

/**
 * State of the drawer's ten-band switch.
 */
public class TenEqManager {
    public static final AtomicReference<TenEqManager> instance = new AtomicReference<>(new TenEqManager());

    public boolean isEnabled() {
        return EqSupport.getInstance().supportsTenBands();
    }
}
