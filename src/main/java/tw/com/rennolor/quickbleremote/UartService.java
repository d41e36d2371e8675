/*
 * Holds one GATT connection to the board and gives it to a bound activity through LocalBinder.
 * connect opens the link. The callback reports the connection to the listener and starts service
 * discovery, and discovery turns on TX notifications so that board replies reach onDataAvailable.
 * writeRXCharacteristic sends bytes on RX, disconnect asks the link to drop, and close releases
 * it. setListener has to be called before connect, because every callback calls mListener without
 * a null check.
 */
package tw.com.rennolor.quickbleremote;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * The BLE link to the board over the Nordic UART service: commands are written to RX, and the
 * board's replies come as TX notifications. Link changes and replies go to the Listener.
 */
public class UartService extends Service {
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The descriptor on TX that is written to switch notifications on.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onDataAvailable(byte[] data);
    }

    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private Listener mListener;
    /**
     * Null before connect and after close. disconnect and writeRXCharacteristic treat null as
     * having no link.
     */
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The listener hears about the connection before discovery has run. Until
                // discovery finishes, getService finds nothing, so writes are dropped.
                mListener.onConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mListener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic txChar = service.getCharacteristic(TX_CHAR_UUID);
            // This only enables delivery on the phone; the descriptor write below is what tells
            // the board to send notifications.
            gatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Passes the characteristic's bytes to the listener as they are, on the callback's
            // thread.
            mListener.onDataAvailable(characteristic.getValue());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void connect(String address) {
        // autoConnect is false, so this makes one direct connection attempt. The returned GATT
        // replaces the stored one.
        mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the field makes disconnect and writes no-ops until the next connect.
            mBluetoothGatt = null;
        }
    }

    /**
     * Called from the pages' send thread. Nothing is written without a link or a UART service.
     */
    public void writeRXCharacteristic(byte[] value) {
        // Read once into a local, so a close on another thread cannot null the field between the
        // check and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattService service = gatt == null ? null : gatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic rxChar = service.getCharacteristic(RX_CHAR_UUID);
        rxChar.setValue(value);
        gatt.writeCharacteristic(rxChar);
    }
}
