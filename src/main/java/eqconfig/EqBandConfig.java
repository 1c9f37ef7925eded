/*
 * The band count for stored gains and the pages, taken from EqSupport, so the Android version
 * check applies too.
 */
package eqconfig;

import equalizer.songinfo.EqSupport;

public class EqBandConfig {

    /**
     * 10 in ten-band mode, otherwise 5.
     */
    public static int getBandCount() {
        return EqSupport.getInstance().supportsTenBands() ? 10 : 5;
    }
}
