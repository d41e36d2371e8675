/*
 * Builds a control page of five output switches and two level bars for the USB outputs, and turns
 * each user change into a text command for a BLE UART link. A switch toggle looks up the switch's
 * position in OutputSwitch and sends "SW,<index>,<1 or 0>", and for the two USB outputs it also
 * moves the matching bar; releasing a bar sends "SP,<bar>,<level>". Every command goes through
 * SendBLECMD to the shared send thread, using the service and state from the constructor or the
 * latest updateBLEStatus call. Received data is only logged.
 */
package tw.com.rennolor.quickbleremote;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * mState is kept per instance, but mService is static, so every PageOne instance shares the
 * service last passed to any of them.
 */
public class PageOne extends PageView implements  CompoundButton.OnCheckedChangeListener,DiscreteSeekBar.OnProgressChangeListener{
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int UART_PROFILE_READY = 10;
    public static final String TAG = "nRFUART";
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private static final int STATE_OFF = 10;
    static String DEBUGTAG="QuickBLERemote";
    private int mState = UART_PROFILE_DISCONNECTED;
    private static UartService mService = null;
    boolean IsThatMe=false;
    private void DEBUGMESSAGE(String data) {
        Log.d(DEBUGTAG, data);
    }
    
    /* Form UI */
    List<TextView> InputStatusText;
    List<Switch> OutputSwitch;
    List<DiscreteSeekBar> SeekBarUSB;

    /**
     * The layout is added to this view before GetUIObject runs, because findViewById searches this
     * view's children; in the other order every lookup would find nothing.
     */
    public PageOne(Context context, UartService services, int StatusNow) {
        super(context);
        View view=LayoutInflater.from(context).inflate(R.layout.basic_control_view, null);
        mService = services;
        mState = StatusNow;
        addView(view);
        GetUIObject();
    }

    /**
     * Index 0 marks this page as the one shown; any other index clears the flag.
     */
    public void PageIndexUpdate(int Index) {
        if (Index == 0) {
            IsThatMe = true;
        } else {
            IsThatMe = false;
        }
    }

	@Override
	public void refresh() {
		
	}
	
	/**
	 * Sends queued after this call see the new values, because SendBLECMD reads mService and
	 * mState only when its task runs on the send thread.
	 */
	public void updateBLEStatus(UartService services, int StatusNow) {
		mService = services;
		mState = StatusNow;
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch's position in OutputSwitch, fixed in GetUIObject, is the output number sent;
        // a button not in the list leaves -1 and nothing is sent.
        int GetIndex=-1;
        for (int i=0;i<OutputSwitch.size();i++) {
            if (OutputSwitch.get(i)==buttonView) {
                GetIndex=i;
            }
        }
        if(GetIndex!=-1){
            switch (GetIndex) {
                // For the two USB outputs the matching bar jumps to full or zero so it agrees with
                // the switch. Only the SW command is sent here, because SP commands come only from
                // onStopTrackingTouch. For example, turning USB2 on sends "SW,1,1".
                case 0:{
                        if(buttonView.isChecked()){
                            SeekBarUSB.get(GetIndex).setProgress(100);
                            SendBLECMD("SW,"+GetIndex+",1");
                        }else{
                            SeekBarUSB.get(GetIndex).setProgress(0);
                            SendBLECMD("SW,"+GetIndex+",0");
                        }
                }
                break;
                case 1:{
                        if(buttonView.isChecked()){
                            SeekBarUSB.get(GetIndex).setProgress(100);
                            SendBLECMD("SW,"+GetIndex+",1");
                        }else{
                            SeekBarUSB.get(GetIndex).setProgress(0);
                            SendBLECMD("SW,"+GetIndex+",0");
                        }
                    }
                    break;
                // Relay and DO outputs have no bar, so only the on/off command is sent; turning
                // Relay1 off sends "SW,2,0".
                case 2:{
                        if(buttonView.isChecked()){
                            SendBLECMD("SW,"+GetIndex+",1");
                        }else{
                            SendBLECMD("SW,"+GetIndex+",0");
                        }
                    }
                    break;
                case 3:{
                        if(buttonView.isChecked()){
                            SendBLECMD("SW,"+GetIndex+",1");
                        }else{
                            SendBLECMD("SW,"+GetIndex+",0");
                        }
                    }
                    break;
                case 4:{
                        if(buttonView.isChecked()){
                            SendBLECMD("SW,"+GetIndex+",1");
                        }else{
                            SendBLECMD("SW,"+GetIndex+",0");
                        }
                    }
                    break;
            }
        }
    }
    /**
     * The order of the add calls fixes the output numbers: USB1 0, USB2 1, Relay1 2, Relay2 3, DO1
     * 4. The two bars must stay first and in the same order as their switches, because
     * onCheckedChanged uses the switch index to pick the bar.
     */
    void  GetUIObject(){
        OutputSwitch=new ArrayList<Switch>();
        OutputSwitch.add(findViewById(R.id.switchUSB1));
        OutputSwitch.add(findViewById(R.id.switchUSB2));
        OutputSwitch.add(findViewById(R.id.switchRelay1));
        OutputSwitch.add(findViewById(R.id.switchRelay2));
        OutputSwitch.add(findViewById(R.id.switchDO1));
        for (int i=0;i<OutputSwitch.size();i++) {
            OutputSwitch.get(i).setOnCheckedChangeListener(this);
        }

        SeekBarUSB=new ArrayList<DiscreteSeekBar>();
        SeekBarUSB.add(findViewById(R.id.seekbUSB1));
        SeekBarUSB.add(findViewById(R.id.seekbUSB2));
        for (int i=0;i<SeekBarUSB.size();i++) {
            SeekBarUSB.get(i).setOnProgressChangeListener(this);
        }
    }

    /**
     * The level is sent once, when the finger lifts, not on every step of a drag; releasing the
     * USB2 bar at 40 sends "SP,1,40".
     */
    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        int progressValue = seekBar.getProgress();
        if(seekBar==SeekBarUSB.get(0)){
            SendBLECMD("SP,"+0+","+progressValue);
        }else if(seekBar==SeekBarUSB.get(1)) {
            SendBLECMD("SP,"+1+","+progressValue);
        }
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }
    /**
     * Received text is only written to the log and changes no control.
     */
    void RxControlValue(String strTemp) {
        DEBUGMESSAGE("RX:"+strTemp);
    }




    /**
     * Each command runs on the pages' one send thread, in the order given, so the UI thread never
     * waits on the BLE write. The service and state are read when the command runs, and if the
     * link is not connected the command is dropped without notice.
     */
    private void SendBLECMD(final String strNewCommand) {
        mSendQueue.execute(new Runnable() {
            public void run() {
                try {
                    if (mService != null) {
                        if (mState == UART_PROFILE_CONNECTED) {
                            mService.writeRXCharacteristic(strNewCommand.getBytes("UTF-8"));
                            DEBUGMESSAGE("TX:" + strNewCommand);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void RXBLEUartData(String rxData) {
        RxControlValue(rxData);
    }
}
