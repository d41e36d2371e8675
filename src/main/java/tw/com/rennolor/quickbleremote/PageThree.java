/*
 * Builds a momentary remote page in which five buttons each own one bit of ActionBits. A bit is
 * set while its button is held and cleared on release. Every press or release sends the whole bit
 * set as "RM,<two hex digits>" through SendBLECMD to the shared send thread. When the Inverter box
 * is checked, the low eight bits are flipped before sending. Button texts show ON or OFF, and the
 * box swaps which state is shown at rest. RM commands go out only while the page index last
 * reported is 2, and reaching that index also sends the current state once after 100 ms.
 */
package tw.com.rennolor.quickbleremote;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PageThree extends PageView implements View.OnTouchListener,CompoundButton.OnCheckedChangeListener {
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int UART_PROFILE_READY = 10;
    public static final String TAG = "nRFUART";
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private static final int STATE_OFF = 10;
    static String DEBUGTAG="QuickBLERemote";
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * mService is static, so every PageThree instance shares the last service given; mState stays
     * per instance.
     */
    private static UartService mService = null;
    boolean IsThatMe=false;
    int SendCount=0;
    int SendStep=0;

    
    
    /* Form UI */
    CheckBox Inverter;
    List<Button> ControlButton;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that builds the page.
     */
    Handler mHandler = new Handler();

    /**
     * Runs one send and does not repost, so each post yields exactly one RM command.
     */
    Runnable runnable = new Runnable(){
        public void run() {
            SendSettingProcess();
        }
    };

	private void DEBUGMESSAGE(String data) {
		Log.i(DEBUGTAG,data); 
	}

    /**
     * Texts are set to OFF only after GetUIObject has filled ControlButton, because ButtonDisplay
     * indexes that list.
     */
    public PageThree(Context context, UartService services, int StatusNow) {
        super(context);
        View view=LayoutInflater.from(context).inflate(R.layout.button_control_view, null);
        mService = services;
        mState = StatusNow;
        addView(view);
        GetUIObject();
        Button_Text_Invert(false);
    }

    public void updateBLEStatus(UartService services, int StatusNow) {
        mService = services;
        mState = StatusNow;
    }
    
    void GetUIObject(){
        Inverter=findViewById(R.id.RemoteInverter);
        Inverter.setOnCheckedChangeListener(this);
        ControlButton=new ArrayList<>();
        ControlButton.add(findViewById(R.id.ActiveUSB1));
        ControlButton.add(findViewById(R.id.ActiveUSB2));
        ControlButton.add(findViewById(R.id.ActiveRELAY1));
        ControlButton.add(findViewById(R.id.ActiveRELAY2));
        ControlButton.add(findViewById(R.id.ActivePIN7));
        for (int i=0;i<ControlButton.size();i++) {
            ControlButton.get(i).setOnTouchListener(this);
        }
    }

	@Override
	public void refresh() {
		
	}

     /**
      * Coming to index 2 sends the current bit set once after 100 ms, so the board matches the
      * buttons. Leaving cancels that send if it has not run yet.
      */
     public void PageIndexUpdate(int Index){
            if (Index == 2) {
                mHandler.postDelayed(runnable, 100);
                IsThatMe=true;
            } else {
            	mHandler.removeCallbacks(runnable);
                IsThatMe=false;
            }
        }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press sets the button's bit, updates its text and sends the whole bit set at once, so
        // several held buttons stay active together.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            ButtonPressed(v.getId());
            if (Inverter.isChecked()==true) {
                ButtonDisplay(v.getId(),false);
            } else {
                ButtonDisplay(v.getId(),true);
            }
            SendSettingProcess();
        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            ButtonRelease(v.getId());
            if (Inverter.isChecked()==true) {
                ButtonDisplay(v.getId(),true);
            } else {
                ButtonDisplay(v.getId(),false);
            }
            SendSettingProcess();
        }
        // Returning false leaves the event unconsumed, so the Button's own touch handling still
        // runs.
        return false;
    }
    
    /**
     * A true status writes "ON" and false writes "OFF". The id picks the button, and an id not
     * listed changes nothing.
     */
    void ButtonDisplay(int id,boolean status){
        if (status==true) {
            switch (id) {
           		case R.id.ActiveUSB1:{
               		ControlButton.get(0).setText("ON\n"+"USB 1");
           		}
           		break;
                case R.id.ActiveUSB2:{
                    ControlButton.get(1).setText("ON\n"+"USB 2");
                }
                break;
           		case R.id.ActiveRELAY1:{
               		ControlButton.get(2).setText("ON\n"+"Relay1");
           		}
           		break;
           		case R.id.ActiveRELAY2:{
               		ControlButton.get(3).setText("ON\n"+"Relay2");
           		}
           		break;
           		case R.id.ActivePIN7:{
               		ControlButton.get(4).setText("ON\n"+"Pin 7");
           		}
           		break;
            }
        } else {
            switch (id) {
           		case R.id.ActiveUSB1:{
               		ControlButton.get(0).setText("OFF\n"+"USB 1");
           		}
           		break;
                case R.id.ActiveUSB2:{
                    ControlButton.get(1).setText("OFF\n"+"USB 2");
                }
                break;
           		case R.id.ActiveRELAY1:{
               		ControlButton.get(2).setText("OFF\n"+"Relay1");
           		}
           		break;
           		case R.id.ActiveRELAY2:{
               		ControlButton.get(3).setText("OFF\n"+"Relay2");
           		}
           		break;
           		case R.id.ActivePIN7:{
               		ControlButton.get(4).setText("OFF\n"+"Pin 7");
           		}
           		break;
            }
        }
    }

    
    /**
     * Each button owns one bit: USB1 1, USB2 2, Relay1 4, Relay2 8, Pin7 16. Because the bit is
     * OR-ed in, pressing a button that is already held changes nothing.
     */
    void ButtonPressed(int id){
        switch (id) {
       		case R.id.ActiveUSB1:{
           		ActionBits|=1;
       		}
       		break;
            case R.id.ActiveUSB2:{
                ActionBits|=2;
            }
            break;
       		case R.id.ActiveRELAY1:{
           		ActionBits|=4;
       		}
       		break;
       		case R.id.ActiveRELAY2:{
           		ActionBits|=8;
       		}
       		break;
       		case R.id.ActivePIN7:{
           		ActionBits|=16;
       		}
       		break;
        }
    }


    /**
     * Clearing with the complement of the bit leaves the bits of other held buttons as they are.
     */
    void ButtonRelease(int id){
        switch (id) {
       		case R.id.ActiveUSB1:{
       			ActionBits&=~1;
       		}
       		break;
            case R.id.ActiveUSB2:{
                ActionBits&=~2;
            }
            break;
       		case R.id.ActiveRELAY1:{
       			ActionBits&=~4;
       		}
       		break;
       		case R.id.ActiveRELAY2:{
       			ActionBits&=~8;
       		}
       		break;
       		case R.id.ActivePIN7:{
       			ActionBits&=~16;
       		}
       		break;
        }
    }
    int ActionBits=0;
    /**
     * The log shows the count before it grows. Masking with 0xff keeps two hex digits, so 9 is
     * sent as "RM,09".
     */
    void SendCommand(int remotecontrol) {
    	DEBUGMESSAGE("SendCount = "+SendCount++);
        SendBLECMD(String.format("RM,%02x", remotecontrol&0xff));
    }
    
    /**
     * When checked, all buttons show ON at rest. This matches SendSettingProcess, where a released
     * button sends a set bit while inverted.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked==true){
            for(int i=0;i<ControlButton.size();i++){
                Button_Text_Invert(true);
            }
        }else{
            for(int i=0;i<ControlButton.size();i++){
                Button_Text_Invert(false);
            }
        }
    }

    /**
     * Nothing is sent unless this page is the one shown. When inverted, the low eight bits are
     * flipped: with USB1 and Relay2 held, ActionBits is 9 and the value sent is 0xf6, giving
     * "RM,f6".
     */
    void SendSettingProcess() {
        int remoteValue=0;
        if (IsThatMe) {
            if (Inverter.isChecked() == false) {
                remoteValue = ActionBits;
            } else {
                remoteValue = (~ActionBits)&0x000000ff;
            }
            SendCommand(remoteValue);
        }
    }


    
    /**
     * Each command goes to the pages' one send thread and is dropped if not connected. An
     * encoding failure is ignored without a log.
     */
    private void SendBLECMD(final String strNewCommand) {
        mSendQueue.execute(new Runnable() {
			public void run() {
				try {
					if (mService!=null) {
						if (mState == UART_PROFILE_CONNECTED) {
	            		mService.writeRXCharacteristic(strNewCommand.getBytes("UTF-8"));
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
    }

    public void RXBLEUartData(String rxData) {
        ;
    }

    /**
     * Enables or disables the checkbox and all five buttons together.
     */
    void UI_Enable(boolean enable){
        Inverter.setEnabled(enable);
        for (int i=0;i<ControlButton.size();i++) {
            ControlButton.get(i).setEnabled(enable);
        }
    }
    
    /**
     * Sets all five button texts to the same state at once.
     */
    void Button_Text_Invert(boolean status){
        ButtonDisplay(R.id.ActiveUSB1,status);
        ButtonDisplay(R.id.ActiveUSB2,status);
        ButtonDisplay(R.id.ActiveRELAY1,status);
        ButtonDisplay(R.id.ActiveRELAY2,status);
        ButtonDisplay(R.id.ActivePIN7,status);
    }
}
