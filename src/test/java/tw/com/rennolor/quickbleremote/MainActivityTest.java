/*
 * Tests MainActivity end to end under Robolectric, against a Board object. The board appears in
 * the scan, accepts a GATT connection and queues every command written to RX in received. setUp
 * enables Bluetooth and creates the board before the activity, so the scan can find it. The
 * helpers connect through the real button and scan dialog, advance the main looper for timed work,
 * wait for the next command and inject touches. The board takes one write per 20 ms and drops any
 * write that overlaps, so the timed tests check exact command sequences at a fixed pace.
 */
package tw.com.rennolor.quickbleremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    Board board;

    @Before
    public void setUp() {
        // Only the Android 12 permissions are granted, so these tests rely on an SDK level where
        // onConnectClicked asks for exactly these.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers the device, its GATT behaviour and its scan result; this has to happen before
        // any connect.
        board = new Board("AA:BB:CC:DD:EE:FF");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void connect() {
        activity.connectButton.performClick();
        // Picks row 0, which is the board's scan result. idle(0) then runs the posted connection
        // notification so the link comes up.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle(0);
    }

    void idle(int millis) {
        // Advances the paused main looper by millis and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String sent() throws InterruptedException {
        // Waits up to two seconds because commands may be written off the main thread; on timeout
        // it returns null, which fails the assertEquals calls.
        return board.received.poll(2, TimeUnit.SECONDS);
    }

    void touch(View view, int action, float x) {
        // Builds a single-pointer event at (x, 1) with zero down and event times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    @Test
    public void startShowsPageOneAndSwitchesPages() {
        // The active page is checked twice: by its visibility and by its IsThatMe flag.
        assertEquals(View.VISIBLE, activity.pageOne.getVisibility());
        assertEquals(View.GONE, activity.pageTwo.getVisibility());
        assertTrue(activity.pageOne.IsThatMe);
        activity.findViewById(R.id.tabTimers).performClick();
        assertEquals(View.VISIBLE, activity.pageTwo.getVisibility());
        assertEquals(View.GONE, activity.pageOne.getVisibility());
        assertTrue(activity.pageTwo.IsThatMe);
        assertFalse(activity.pageOne.IsThatMe);
        activity.findViewById(R.id.tabButtons).performClick();
        assertEquals(View.VISIBLE, activity.pageThree.getVisibility());
        assertTrue(activity.pageThree.IsThatMe);
        assertFalse(activity.pageTwo.IsThatMe);
    }

    @Test
    public void commandsReachTheBoardOnlyWhileConnected() throws Exception {
        activity.findViewById(R.id.switchRelay1).performClick();
        // While disconnected, the click changes the switch but nothing reaches the board within
        // 300 ms.
        assertNull(board.received.poll(300, TimeUnit.MILLISECONDS));
        connect();
        assertEquals("Disconnect", activity.connectButton.getText().toString());
        activity.findViewById(R.id.switchRelay1).performClick();
        // The click before connecting already turned relay 1 (channel 2) on, so this click sends
        // off, 0.
        assertEquals("SW,2,0", sent());
        activity.connectButton.performClick();
        // Runs the disconnect callback, which resets the label.
        idle(0);
        assertEquals("Connect", activity.connectButton.getText().toString());
        activity.findViewById(R.id.switchRelay1).performClick();
        assertNull(board.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void connectAsksForPermissionsThenForBluetooth() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.connectButton.performClick();
        // Denying one permission still requests the whole set; index 1 of that set is
        // BLUETOOTH_CONNECT.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        activity.connectButton.performClick();
        // With permissions granted, the disabled adapter leads to an enable request with code 2,
        // and no scan dialog opens.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void switchesSendTheirChannelAndMoveTheUsbSliders() throws Exception {
        connect();
        int[] switches = {R.id.switchUSB1, R.id.switchUSB2, R.id.switchRelay1, R.id.switchRelay2, R.id.switchDO1};
        for (int channel = 0; channel < switches.length; channel++) {
            activity.findViewById(switches[channel]).performClick();
            // The channel is the switch's position in the array, USB1 = 0 through DO1 = 4, and
            // each first click turns its switch on.
            assertEquals("SW," + channel + ",1", sent());
        }
        // Turning a USB switch on moves its slider to 100. Turning USB2 off moves only its own
        // slider to 0.
        assertEquals(100, activity.pageOne.SeekBarUSB.get(0).getProgress());
        assertEquals(100, activity.pageOne.SeekBarUSB.get(1).getProgress());
        activity.findViewById(R.id.switchUSB2).performClick();
        assertEquals("SW,1,0", sent());
        assertEquals(100, activity.pageOne.SeekBarUSB.get(0).getProgress());
        assertEquals(0, activity.pageOne.SeekBarUSB.get(1).getProgress());
        activity.findViewById(R.id.switchRelay1).performClick();
        activity.findViewById(R.id.switchRelay1).performClick();
        // Two clicks in a row both reach the board, in click order.
        assertEquals("SW,2,0", sent());
        assertEquals("SW,2,1", sent());
    }

    @Test
    public void sliderSendsItsLevelWhenReleased() throws Exception {
        connect();
        View slider = activity.findViewById(R.id.seekbUSB2);
        touch(slider, MotionEvent.ACTION_DOWN, 0);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth());
        // Dragging alone sends nothing; only the release sends a level.
        assertNull(board.received.poll(300, TimeUnit.MILLISECONDS));
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth());
        // seekbUSB2 is slider index 1, and releasing it at the full width gives 100.
        assertEquals("SP,1,100", sent());
    }

    @Test
    public void timerSendSavesAndSendsEachChannelEveryTwoTicks() throws Exception {
        connect();
        activity.findViewById(R.id.tabTimers).performClick();
        ((EditText) activity.findViewById(R.id.editTextRelay1Hi)).setText("1000");
        ((EditText) activity.findViewById(R.id.editTextRelay1Low)).setText("500");
        ((EditText) activity.findViewById(R.id.editTextUSB1Low)).setText("");
        View send = activity.findViewById(R.id.TimerSentBtn);
        send.performClick();
        // HiTime is stored as five comma-terminated values in channel order; relay 1 at index 2
        // holds 1000, and fields without a value are stored as 0.
        assertEquals("0,0,1000,0,0,", activity.getSharedPreferences("QUICKBLEDATA", 0).getString("HiTime", null));
        idle(100);
        // The send button stays disabled while the sequence runs.
        assertFalse(send.isEnabled());
        // One command per channel, 0 to 4. Only channel 2 differs from the all-zero form, because
        // only its fields got values.
        String[] expected = {"CA,000000000", "CA,100000000", "CA,203e801f4", "CA,300000000", "CA,400000000"};
        // Each pass covers 200 ms: the command lands in the first 100 ms and nothing follows in
        // the next 100 ms.
        for (String command : expected) {
            idle(100);
            assertEquals(command, sent());
            idle(100);
            assertNull(board.received.poll(100, TimeUnit.MILLISECONDS));
        }
        // The default button is also locked while the sequence runs, and the send button is
        // enabled again 100 ms after the last command.
        assertFalse(activity.findViewById(R.id.DefaultTimerBtn).isEnabled());
        idle(100);
        assertTrue(send.isEnabled());
        // The default button sends the all-zero command for each channel at the same 200 ms pace.
        activity.findViewById(R.id.DefaultTimerBtn).performClick();
        for (int channel = 0; channel < 5; channel++) {
            idle(200);
            assertEquals("CA," + channel + "00000000", sent());
        }
    }

    @Test
    public void timerValuesSurviveARestart() {
        ((EditText) activity.findViewById(R.id.editTextPIN7Low)).setText("250");
        ((EditText) activity.findViewById(R.id.editTextPIN7Hi)).setText("");
        activity.findViewById(R.id.TimerSentBtn).performClick();
        // A fresh activity reloads the saved fields. Index 4 is PIN7, and its empty Hi field comes
        // back empty.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("250", activity.pageTwo.LowTimeValue.get(4).getText().toString());
        assertEquals("", activity.pageTwo.HiTimeValue.get(4).getText().toString());
    }

    @Test
    public void timerValueOutOfRangeBecomes1000() {
        EditText field = activity.findViewById(R.id.editTextUSB1Hi);
        field.setText("");
        // Confirming an empty field leaves it empty. 70000 is above 9999, so the field is reset to
        // 1000 and a toast is shown.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", field.getText().toString());
        field.setText("70000");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1000", field.getText().toString());
        assertEquals("輸入超過範圍(0~9999)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boardReplyFillsThatChannelsTimerFields() {
        connect();
        // The reply fills channel 1's fields with 1000 and 500, and channel 0's Hi field shows 0.
        board.send("BT+M2,103e801f401\n");
        assertEquals("1000", activity.pageTwo.HiTimeValue.get(1).getText().toString());
        assertEquals("500", activity.pageTwo.LowTimeValue.get(1).getText().toString());
        assertEquals("0", activity.pageTwo.HiTimeValue.get(0).getText().toString());
    }

    @Test
    public void buttonsSendTheirHeldMaskAndInvertFlipsIt() throws Exception {
        connect();
        activity.findViewById(R.id.tabButtons).performClick();
        idle(100);
        // Opening the buttons page sends the empty mask once.
        assertEquals("RM,00", sent());
        View usb1 = activity.findViewById(R.id.ActiveUSB1);
        View usb2 = activity.findViewById(R.id.ActiveUSB2);
        View relay1 = activity.findViewById(R.id.ActiveRELAY1);
        touch(usb2, MotionEvent.ACTION_DOWN, 0);
        // The mask is hex with one bit per held button: USB1 = 01, USB2 = 02, Relay1 = 04, so
        // holding USB2 and Relay1 gives 06.
        assertEquals("RM,02", sent());
        assertEquals("ON\nUSB 2", activity.pageThree.ControlButton.get(1).getText().toString());
        touch(relay1, MotionEvent.ACTION_DOWN, 0);
        assertEquals("RM,06", sent());
        touch(usb2, MotionEvent.ACTION_UP, 0);
        assertEquals("RM,04", sent());
        assertEquals("OFF\nUSB 2", activity.pageThree.ControlButton.get(1).getText().toString());
        // CANCEL releases a button just as UP does.
        touch(relay1, MotionEvent.ACTION_CANCEL, 0);
        assertEquals("RM,00", sent());
        assertEquals("OFF\nRelay1", activity.pageThree.ControlButton.get(2).getText().toString());
        touch(usb1, MotionEvent.ACTION_DOWN, 0);
        // A quick press and release sends two commands, and both arrive in order.
        touch(usb1, MotionEvent.ACTION_UP, 0);
        assertEquals("RM,01", sent());
        assertEquals("RM,00", sent());
        // Invert flips the labels and the mask, so holding USB1 now gives fe, which is ff with bit
        // 0 cleared.
        activity.findViewById(R.id.RemoteInverter).performClick();
        assertEquals("ON\nUSB 1", activity.pageThree.ControlButton.get(0).getText().toString());
        touch(usb1, MotionEvent.ACTION_DOWN, 0);
        assertEquals("RM,fe", sent());
        assertEquals("OFF\nUSB 1", activity.pageThree.ControlButton.get(0).getText().toString());
    }
}
