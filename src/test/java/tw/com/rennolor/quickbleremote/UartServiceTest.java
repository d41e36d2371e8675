/*
 * Tests UartService on its own against a Board at a fixed address. Each listener callback is
 * recorded in events as "up", "down" or the reply text. One test connects, checks that
 * notifications were turned on, sends a command and gets a reply, then disconnects; the other
 * writes with no link at all.
 */
package tw.com.rennolor.quickbleremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UartServiceTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    final List<String> events = new ArrayList<>();
    UartService service;
    Board board;

    @Before
    public void setUp() {
        // Only the connect permission is granted, since this test never scans.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        board = new Board(ADDRESS);
        service = Robolectric.setupService(UartService.class);
        service.setListener(new UartService.Listener() {
            public void onConnected() {
                events.add("up");
            }

            public void onDisconnected() {
                events.add("down");
            }

            public void onDataAvailable(byte[] data) {
                events.add(new String(data, StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    public void commandsReachTheBoardAndRepliesComeBack() throws Exception {
        service.connect(ADDRESS);
        // Runs the posted connection notification, discovery and descriptor write, so the board is
        // already notifying before the first write.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.notifying());
        service.writeRXCharacteristic("SW,0,1".getBytes());
        assertEquals("SW,0,1", board.received.poll(2, TimeUnit.SECONDS));
        board.send("BT+M2,103e801f401");
        service.disconnect();
        // The order is fixed: connected first, then the reply, and the disconnect last.
        assertEquals(List.of("up", "BT+M2,103e801f401", "down"), events);
    }

    @Test
    public void withoutLinkNothingIsWritten() {
        service.writeRXCharacteristic("SW,0,1".getBytes());
        // A poll with no wait is enough here, because with no GATT the service returns before
        // writing anything.
        assertNull(board.received.poll());
    }
}
