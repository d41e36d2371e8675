/*
 * Drives a three-page remote for one BLE board. onCreate stacks the pages in a FrameLayout, wires
 * the tabs and the connect button, and binds UartService. Tapping the button either disconnects,
 * or checks permissions, then the adapter, then opens a scan dialog and asks the service to
 * connect to the picked address. The service reports link changes and incoming bytes through the
 * Listener methods, and each one posts its work to the UI thread before touching the pages.
 * mService stays null until binding completes, and mState decides whether the button connects or
 * disconnects.
 */
package tw.com.rennolor.quickbleremote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import java.nio.charset.StandardCharsets;

/**
 * Shows one of the three pages at a time, binds UartService and connects it to a board picked
 * from a BLE scan. Every page gets the service, its link state and the board's replies.
 */
public class MainActivity extends Activity implements UartService.Listener, RadioGroup.OnCheckedChangeListener {
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    /**
     * Only updateBLEStatus changes this. onConnectClicked reads it to choose between disconnecting
     * and starting a new connect.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Null until onServiceConnected runs, and again after onServiceDisconnected. The pages receive
     * whatever value it holds through updateBLEStatus.
     */
    private UartService mService = null;

    PageOne pageOne;
    PageTwo pageTwo;
    PageThree pageThree;
    FrameLayout pages;
    Button connectButton;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            mService.setListener(MainActivity.this);
            // The pages were built without a service, so this hands the bound service to each of
            // them and sets the button label.
            updateBLEStatus(UART_PROFILE_DISCONNECTED);
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each page starts with no service and the disconnected state; it gets the real service
        // once binding completes.
        pageOne = new PageOne(this, null, UART_PROFILE_DISCONNECTED);
        pageTwo = new PageTwo(this, null, UART_PROFILE_DISCONNECTED);
        pageThree = new PageThree(this, null, UART_PROFILE_DISCONNECTED);
        pages = findViewById(R.id.pages);
        // The order of these addView calls gives child indexes 0, 1 and 2, which showPage and the
        // tab positions depend on.
        pages.addView(pageOne);
        pages.addView(pageTwo);
        pages.addView(pageThree);
        RadioGroup tabs = findViewById(R.id.pageTabs);
        tabs.setOnCheckedChangeListener(this);
        // Shows page one at start, before any tab has been checked.
        showPage(0);
        connectButton = findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
        // The connection callback arrives later on the main thread, so mService is still null when
        // onCreate returns.
        bindService(new Intent(this, UartService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Turns the checked radio id into its position among the group's children; for example,
        // the second tab gives index 1, which shows pageTwo.
        showPage(group.indexOfChild(group.findViewById(checkedId)));
    }

    void showPage(int index) {
        // Only the child at index becomes visible. An index of -1, which indexOfChild returns for
        // a view that is not a child, hides every page.
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        // Every page, shown or hidden, is told the current index, so each one can tell whether it
        // is the visible page.
        pageOne.PageIndexUpdate(index);
        pageTwo.PageIndexUpdate(index);
        pageThree.PageIndexUpdate(index);
    }

    void updateBLEStatus(int state) {
        mState = state;
        pageOne.updateBLEStatus(mService, state);
        pageTwo.updateBLEStatus(mService, state);
        pageThree.updateBLEStatus(mService, state);
        // Only UART_PROFILE_CONNECTED shows "Disconnect"; any other state shows "Connect".
        connectButton.setText(state == UART_PROFILE_CONNECTED ? "Disconnect" : "Connect");
    }

    void onConnectClicked() {
        // Only asks for the link to drop. mState changes later, when onDisconnected arrives.
        if (mState == UART_PROFILE_CONNECTED) {
            mService.disconnect();
            return;
        }
        // From Android 12, BLE needs the scan and connect permissions; older releases need fine
        // location to scan.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // If any one permission is missing, the whole set is requested and this tap ends
                // without scanning; the next tap checks again.
                requestPermissions(permissions, 1);
                return;
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            // A disabled adapter also ends the tap, after asking the user to turn Bluetooth on
            // with request code 2.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        scanAndPick(adapter.getBluetoothLeScanner());
    }

    /**
     * Lists each device the scan finds as "name\naddress"; picking one connects to its address.
     */
    void scanAndPick(final BluetoothLeScanner scanner) {
        // The dialog is already showing while this adapter fills, so rows appear as scan results
        // arrive.
        final ArrayAdapter<String> devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // The getPosition check drops repeat results for the same device. A null name just
                // gives the text "null" before the newline, and the address stays last.
                String item = device.getName() + "\n" + device.getAddress();
                if (devices.getPosition(item) < 0) {
                    devices.add(item);
                }
            }
        };
        new AlertDialog.Builder(this)
                .setTitle("Select a board")
                .setAdapter(devices, (dialog, which) -> {
                    scanner.stopScan(scanCallback);
                    String item = devices.getItem(which);
                    // The address is whatever follows the last newline; for example,
                    // "Board\nAA:BB:CC:DD:EE:FF" gives "AA:BB:CC:DD:EE:FF".
                    mService.connect(item.substring(item.lastIndexOf('\n') + 1));
                })
                .setOnCancelListener(dialog -> scanner.stopScan(scanCallback))
                .show();
        // The scan starts after the dialog is up, and both picking a row and cancelling stop it.
        scanner.startScan(scanCallback);
    }

    @Override
    public void onConnected() {
        // Posted to the UI thread because updateBLEStatus changes views.
        runOnUiThread(() -> updateBLEStatus(UART_PROFILE_CONNECTED));
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(() -> {
            // Closes the GATT before the pages hear about the drop, which clears the service's
            // handle so the next connect opens a new one.
            mService.close();
            updateBLEStatus(UART_PROFILE_DISCONNECTED);
        });
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // Decoded once as UTF-8, and every page receives the same text whether it is visible or
        // not.
        final String text = new String(data, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            pageOne.RXBLEUartData(text);
            pageTwo.RXBLEUartData(text);
            pageThree.RXBLEUartData(text);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds first, then releases any GATT that is still open.
        unbindService(mServiceConnection);
        if (mService != null) {
            mService.close();
        }
    }
}
