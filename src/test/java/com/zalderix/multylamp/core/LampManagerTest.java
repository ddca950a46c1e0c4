/*
 * Checks LampManager's static lamp lists against status reports and lookups. handleLampStatus
 * updates a lamp already in allLamps or adds a new one to scannedLamps. nextLampId picks a free
 * name across both lists. getOuterGroups and buildOuterGroup gather a room's groups from allLamps,
 * and findLamp looks a lamp up by MAC and lamp id. The lists are static and shared by every test,
 * so each test calls AppTestSupport.reset() before it fills them.
 */
package com.zalderix.multylamp.core;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LampManagerTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * Builds a lamp only in memory, for tests that fill LampManager's lists by hand; intName is
     * the number nextLampId treats as taken.
     */
    private static Lamp lamp(String mac, int lampId, int intName, int roomId, int outerGroupId, String groupName) {
        Lamp lamp = new Lamp();
        lamp.setMac(mac);
        lamp.setLampId(lampId);
        lamp.setIntName(intName);
        lamp.setRoomId(roomId);
        lamp.setOuterGroupId(outerGroupId);
        lamp.setOuterGroupName(groupName);
        return lamp;
    }

    /**
     * Narrows each int to a byte so values above 127, such as type 145 or lightness 200, can be
     * written as plain numbers; the asserts show the reader takes them back unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void statusReportsUpdateKnownLampsAndAddNewOnesOnce() {
        Lamp known = AppTestSupport.selectLamp(1, 146, "AA");
        // Set to disconnected first, so isConnected being true below can only come from the
        // report.
        known.setConnected(false);

        // status: power, lightness, r, g, b, mode, type [, product, dual lightness, music]
        LampManager.handleLampStatus("10.0.0.9", "AA", 1, bytes(0x12, 50, 0, 0, 0, 3, 145));
        // A report for a lamp already in allLamps (same MAC and lamp id) updates that object in
        // place, 0x12 leaves it off, and nothing is added to scannedLamps.
        assertEquals("10.0.0.9", known.getIp());
        assertTrue(known.isConnected());
        assertFalse(known.isOn());
        assertEquals(50, known.getLightness());
        assertEquals(3, known.getModeId());
        assertEquals(145, known.getType());
        assertTrue(LampManager.scannedLamps.isEmpty());

        // Lamp 2 on AA is unknown; reporting it twice must still add it only once.
        LampManager.handleLampStatus("10.0.0.9", "AA", 2, bytes(1, 80, 0, 0, 0, 0, 146));
        LampManager.handleLampStatus("10.0.0.9", "AA", 2, bytes(1, 80, 0, 0, 0, 0, 146));
        // A ten-byte report carries the extra fields: product type 2, dual lightness 90 and music
        // flag 1, which sets both hasMusic and musicMode. The seven-byte report above leaves
        // hasMusic false.
        LampManager.handleLampStatus("10.0.0.9", "BB", 1, bytes(0x11, 200, 0, 0, 0, 0, 148, 2, 90, 1));
        assertEquals(2, LampManager.scannedLamps.size());
        Lamp short7 = LampManager.scannedLamps.get(0);
        assertEquals(2, short7.getLampId());
        assertTrue(short7.isOn());
        assertFalse(short7.isHasMusic());
        Lamp full = LampManager.scannedLamps.get(1);
        assertEquals("BB", full.getMac());
        assertTrue(full.isOn());
        assertEquals(200, full.getLightness());
        assertEquals(2, full.getProductType());
        assertTrue(full.isHasMusic());
        assertEquals(90, full.getLightness_d());
        assertTrue(full.isMusicMode());
        // New lamps go only to scannedLamps; allLamps still holds just the selected lamp.
        assertEquals(1, LampManager.allLamps.size());
    }

    @Test
    public void nextLampIdIsTheSmallestFreeNameOfKnownAndScannedLamps() {
        assertEquals(1, LampManager.nextLampId());

        LampManager.allLamps.add(lamp("AA", 1, 1, 0, 0, null));
        LampManager.allLamps.add(lamp("AA", 2, 2, 0, 0, null));
        LampManager.allLamps.add(lamp("AA", 4, 4, 0, 0, null));
        LampManager.scannedLamps.add(lamp("BB", 1, 3, 0, 0, null));
        // Names 1, 2 and 4 are known and 3 is scanned. Lamp id 1 repeats, so names, not lamp ids,
        // are what count, and the smallest free name is 5.
        assertEquals(5, LampManager.nextLampId());

        // With names 1 to 50 all in use there is no free one, and the result falls back to 1.
        for (int name = 5; name <= 50; name++) {
            LampManager.scannedLamps.add(lamp("CC", name, name, 0, 0, null));
        }
        assertEquals(1, LampManager.nextLampId());
    }

    private static List<Integer> ids(List<OuterGroup> groups) {
        List<Integer> ids = new ArrayList<>();
        for (OuterGroup group : groups) {
            ids.add(group.getId());
        }
        return ids;
    }

    @Test
    public void outerGroupsHoldOnlyGroupsWithLampsInTheRoom() {
        LampManager.allLamps.add(lamp("AA", 1, 1, 1, 0, "Group0"));
        LampManager.allLamps.add(lamp("AA", 2, 2, 1, 2, "Desk"));
        LampManager.allLamps.add(lamp("AA", 3, 3, 1, 2, "Desk"));
        LampManager.allLamps.add(lamp("AA", 4, 4, 2, 3, "Hall"));

        // Room 1 holds groups 0 and 2, in that order and each once, however many lamps a group
        // has; group 3's lamp is in room 2 and is left out.
        List<OuterGroup> groups = LampManager.getOuterGroups(1);
        assertEquals(Arrays.asList(0, 2), ids(groups));
        assertEquals("Desk", groups.get(1).getName());
        assertEquals(2, groups.get(1).getLamps().size());

        OuterGroup desk = LampManager.buildOuterGroup(1, 2);
        assertEquals("Desk", desk.getName());
        assertEquals(2, desk.getLamps().size());
        // Group 3 has no lamp in room 1, so it comes back empty with a name built from its id.
        OuterGroup empty = LampManager.buildOuterGroup(1, 3);
        assertEquals("Group3", empty.getName());
        assertTrue(empty.getLamps().isEmpty());
    }

    @Test
    public void findLampMatchesMacAndLampId() {
        Lamp first = lamp("AA", 1, 1, 0, 0, null);
        Lamp second = lamp("AA", 2, 2, 0, 0, null);
        Lamp other = lamp("BB", 1, 3, 0, 0, null);
        LampManager.allLamps.addAll(Arrays.asList(first, second, other));

        // Both MAC and lamp id must match: lamp id 1 also exists on BB, and lamp 3 on AA matches
        // nothing, which gives null.
        assertSame(second, LampManager.findLamp(2, "AA"));
        assertSame(other, LampManager.findLamp(1, "BB"));
        assertNull(LampManager.findLamp(3, "AA"));
    }
}
