/*
 * Checks the frames DataService.send builds: two header bytes, a length byte, the command, the
 * lamp id, the values and a checksum, broadcast as ACTION_DATA_SEND with the target IP in the ips
 * extra.
 */
package com.zalderix.multylamp.service;

import android.content.Intent;

import com.zalderix.multylamp.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void framesCarryLengthCommandLampValuesAndChecksum() {
        // Three values make the length byte 6: cmd, id, three values and the checksum.
        DataService.getInstance().send(AppTestSupport.app(), "10.0.0.7", 161, 2, 255, 128, 0);
        DataService.getInstance().send(AppTestSupport.app(), "no use", 228, 0);

        List<byte[]> frames = AppTestSupport.frames();
        // checksum ((cmd + id + values) ^ 0xFF) & 0xFF: (161 + 2 + 255 + 128) = 546 -> 0x222 ^ 0xFF -> 0xDD
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xEF, 6, (byte) 161, 2, (byte) 255, (byte) 128, 0, (byte) 0xDD},
                frames.get(0));
        // With no values the length is 3 (cmd, id, checksum), and the checksum is 228 ^ 0xFF =
        // 0x1B.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xEF, 3, (byte) 228, 0, (byte) 0x1B}, frames.get(1));
        Intent first = shadowOf(AppTestSupport.app()).getBroadcastIntents().get(0);
        assertEquals(BluetoothLEService.ACTION_DATA_SEND, first.getAction());
        assertArrayEquals(new String[]{"10.0.0.7"}, first.getStringArrayExtra("ips"));
    }
}
