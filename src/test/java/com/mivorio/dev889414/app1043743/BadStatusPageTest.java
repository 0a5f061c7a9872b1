package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * A live stream whose status page is not in the status form shows empty info, in the stations that
 * don't report the failure instead. Some remember the stream and don't ask again; the others ask
 * each time.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStatusPageTest extends StationHarness {
    private static final List<Class<?>> REPORTING = Arrays.asList(Radio264817.class, Radio264819.class, Radio264953.class, Radio264954.class);
    private static final List<Class<?>> REMEMBERING = Arrays.asList(Radio264755.class, Radio264775.class, Radio264776.class, Radio264887.class);

    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return stationsExcept(REPORTING);
    }

    @SuppressWarnings("unchecked")
    public BadStatusPageTest(String name, Class<?> stationClass) {
        super((Class<? extends Activity>) stationClass);
    }

    @Test
    public void aFailedStatusPageShowsEmptyInfo() throws Exception {
        open();
        AtomicInteger asked = new AtomicInteger();
        item(0).uri = Host.badStation(asked);
        Dialog dialog = trackInfo(0);
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(1, asked.get());
        dialog.dismiss();
        station.removeDialog(2);
        trackInfo(0);
        assertEquals(REMEMBERING.contains(stationClass) ? 1 : 2, asked.get());
    }
}
