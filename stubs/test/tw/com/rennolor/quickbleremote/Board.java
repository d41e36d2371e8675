/*
 * Stand-in for the board, for the tests and the start command only: a BLE device, driven through
 * Robolectric's Bluetooth shadows, that shows up in a scan, offers the Nordic UART service when
 * the app connects, records every command written to its RX characteristic in order, and sends
 * on TX what it is given. Like a real GATT it takes one write at a time: each is on air for 20 ms,
 * and a write that comes while another is on air is lost.
 */
package tw.com.rennolor.quickbleremote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public class Board {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final AtomicBoolean onAir = new AtomicBoolean();
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    Board(final String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Board");
        final BluetoothGattService service = new BluetoothGattService(UartService.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                    if (onAir.compareAndSet(false, true)) {
                        String command = new String(ch.getValue(), StandardCharsets.UTF_8);
                        LockSupport.parkNanos(20_000_000);
                        onAir.set(false);
                        received.add(command);
                    }
                    app.onCharacteristicWrite(g, ch, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }
            });
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(tx);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** Sends a reply on TX, as a notification to the connected app. */
    void send(String reply) {
        tx.setValue(reply.getBytes(StandardCharsets.UTF_8));
        app.onCharacteristicChanged(gatt, tx);
    }

    boolean notifying() {
        return Arrays.equals(tx.getDescriptor(UartService.CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }
}
