/*
 * Builds a timer page with five pairs of Hi and Low time fields, one pair per output. The pairs
 * are stored in SharedPreferences as two comma-separated strings and restored when the page is
 * built. The Send or Default button saves the fields and sets SendStep to 1. A self-reposting
 * Runnable on mHandler then calls SendSettingProcess every 100 ms while page index 1 is shown.
 * That step machine sends one "CA" command per channel through SendBLECMD to the shared send
 * thread. Received "BT+M2" lines write one channel's Hi and Low back into the fields.
 */
package tw.com.rennolor.quickbleremote;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageTwo extends PageView implements TextView.OnEditorActionListener  {
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int UART_PROFILE_READY = 10;
    public  static final String TAG = "nRFUART";
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private static final int STATE_OFF = 10;
    static String DEBUGTAG="QuickBLERemote";
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Static, so every PageTwo instance shares the last service given.
     */
    private static UartService mService = null;
    
    Dialog dialog;
    
    boolean IsThatMe=false;
    /**
     * Name of the SharedPreferences file that holds the saved times.
     */
    private static final String data="QUICKBLEDATA";
       
    /* Form UI */
    List<EditText> HiTimeValue;
    List<EditText> LowTimeValue;
    List<CheckBox> InverterCheck;
    List<CheckBox> LoopCheck;
    Button SendCommand;
    Button DefaultValue;
    Context MainContext;
    List<String> CommandPayloadOut;

	/* SharedPreferences */
    private SharedPreferences settings;
    private static final String HiTimeField = "HiTime";
    private static final String LowTimeField = "LowTime";
    String HiTimeSTR;
    String LowTimeSTR;

	private void DEBUGMESSAGE(String data) {
		Log.d(DEBUGTAG,data); 
	}
	

    /**
     * Fields are zeroed first and then overwritten by readData with the stored values. The 100 ms
     * loop starts here, before SendCommand is assigned below; its first tick comes later, and with
     * SendStep at 0 it sends nothing.
     */
    public PageTwo(Context context, UartService services, int StatusNow) {
        super(context);
        View view=LayoutInflater.from(context).inflate(R.layout.timer_control_view, null);
        MainContext=context;
        mService = services;
        mState = StatusNow;
        addView(view);
        GetUIObject();
        for(int i=0;i<HiTimeValue.size();i++){
            SetUIValue(i,0,0,0,0);
        }
        readData();
        CommandPayloadOut=new ArrayList<String>();
        mHandler.postDelayed(runnable, 100);
        SendCommand=findViewById(R.id.TimerSentBtn);
        // Saving happens before the send is armed, but the commands are built from the fields
        // themselves. The next runnable tick while this page is shown starts the sequence.
        SendCommand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                for (int i=0;i<HiTimeValue.size();i++) {
                    saveData();
                    SendStep=1;
                }
            }
        });
        DefaultValue=findViewById(R.id.DefaultTimerBtn);
        // Zeroes all five pairs, stores them and arms a send of the zeros to the board.
        DefaultValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                for (int i=0;i<HiTimeValue.size();i++) {
                    SetUIValue(i,0,0,0,0);
                    SendStep=1;
                    saveData();
                }
            }
        });
        SendCommand.setEnabled(true);
        DefaultValue.setEnabled(true);
    }


	/**
	 * Builds strings like "1000,500,0,0,0," with a trailing comma. Split keeps empty parts, so
	 * reading it back gives the five entries and an empty sixth.
	 */
	public void GenStringData() {
        HiTimeSTR="";
        LowTimeSTR="";
        for (int i=0;i<5;i++) {
            HiTimeSTR+=HiTimeValue.get(i).getText().toString()+",";
            LowTimeSTR+=LowTimeValue.get(i).getText().toString()+",";
        }
    }
    
    /**
     * Commas and newlines both split fields. Each string needs at least five parts or get throws;
     * the default "0,0,0,0,0" gives exactly five.
     */
    public void PlaceStringData() {
        List<String> HiData = new ArrayList<String>(Arrays.asList(HiTimeSTR.split("(,)|\\n", -1)));
        for (int i=0;i<5;i++) {
        	DEBUGMESSAGE("Hi "+i+" = "+HiData.get(i));
        	HiTimeValue.get(i).setText(HiData.get(i));
        }
        
        List<String> LowData = new ArrayList<String>(Arrays.asList(LowTimeSTR.split("(,)|\\n", -1)));
        for (int i=0;i<5;i++) {
        	DEBUGMESSAGE("Low "+i+" = "+LowData.get(i));
        	LowTimeValue.get(i).setText(LowData.get(i));
        }
    }

    /**
     * Five zeros are used when nothing has been stored yet.
     */
    public void readData() {
         settings = this.getContext().getSharedPreferences(data, Context.MODE_PRIVATE);
         HiTimeSTR=settings.getString(HiTimeField, "0,0,0,0,0");
         LowTimeSTR=settings.getString(LowTimeField, "0,0,0,0,0");
         DEBUGMESSAGE("HiTimeSTR : "+HiTimeSTR);
         DEBUGMESSAGE("LowTimeSTR : "+LowTimeSTR);
         PlaceStringData();
    }  
      
    public void saveData(){
    	GenStringData();
        settings = this.getContext().getSharedPreferences(data, Context.MODE_PRIVATE);
        // apply writes in the background, so the call does not wait for the disk.
        settings.edit().putString(HiTimeField, HiTimeSTR).putString(LowTimeField, LowTimeSTR).apply();
    } 
    
    
    Handler mHandler = new Handler();

    /**
     * Removing before posting keeps only one 100 ms loop alive when index 1 is reported again.
     * Leaving the page stops the loop, so a send in progress pauses at its current step and
     * resumes when the page returns.
     */
    public void PageIndexUpdate(int Index){
        if (Index == 1) {
            IsThatMe=true;
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, 100);
        } else {
            IsThatMe=false;
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Step of the send sequence; 0 is idle, and the buttons set it to 1.
     */
    int SendStep=0;
    int SendTACount=6;
    int SendCounter=0;
    /**
     * Reposts itself every 100 ms, so SendSettingProcess runs as a tick only while the page is
     * shown.
     */
    Runnable runnable = new Runnable(){
        public void run(){
            if (IsThatMe==true) {
                SendSettingProcess();
            }
            mHandler.postDelayed(runnable, 100);
        }   
    };
    
	/**
	 * Runs one step per tick. Step 1 disables both buttons and sets up five commands, step 2 sends
	 * one, and step 3 loops back to step 2 until all are sent. Step 4 re-enables the buttons and
	 * goes idle. Commands therefore go out 200 ms apart, and a whole run takes twelve ticks, about
	 * 1.2 s.
	 */
	void SendSettingProcess(){
		switch (SendStep) {
			case 1: {
                SendCommand.setEnabled(false);
                DefaultValue.setEnabled(false);
                SendTACount = HiTimeValue.size();
                SendCounter = 0;
                SendStep++;
			}
			break;

            case 2: {
                SendBLECMD(GetCommandString(SendCounter++));
                SendStep++;
            }
            break;


			case 3: {
				if (SendCounter < SendTACount) {
                    SendStep--;
				}else{
                    SendStep++;
                }
			}
			break;

            case 4: {
                SendCommand.setEnabled(true);
                DefaultValue.setEnabled(true);
                SendStep=0;
            }
            break;
		}
	}

	@Override
	public void refresh() {
		
	}
	
	public void updateBLEStatus(UartService services, int StatusNow) {
		mService = services;
		mState = StatusNow;
	}

    /**
     * The order of the add calls fixes the channel index used in CA commands and in received BT+M2
     * data: USB1 0, USB2 1, Relay1 2, Relay2 3, PIN7 4.
     */
    void  GetUIObject(){
        HiTimeValue=new ArrayList<EditText>();
        HiTimeValue.add(findViewById(R.id.editTextUSB1Hi));
        HiTimeValue.add(findViewById(R.id.editTextUSB2Hi));
        HiTimeValue.add(findViewById(R.id.editTextRelay1Hi));
        HiTimeValue.add(findViewById(R.id.editTextRelay2Hi));
        HiTimeValue.add(findViewById(R.id.editTextPIN7Hi));

        LowTimeValue=new ArrayList<EditText>();
        LowTimeValue.add(findViewById(R.id.editTextUSB1Low));
        LowTimeValue.add(findViewById(R.id.editTextUSB2Low));
        LowTimeValue.add(findViewById(R.id.editTextRelay1Low));
        LowTimeValue.add(findViewById(R.id.editTextRelay2Low));
        LowTimeValue.add(findViewById(R.id.editTextPIN7Low));

        for (int i=0;i<HiTimeValue.size();i++) {
            HiTimeValue.get(i).setOnEditorActionListener(this);
            LowTimeValue.get(i).setOnEditorActionListener(this);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        // A value outside 0..0xffff is replaced by 1000; an empty field counts as 0. Returning false
        // lets the default editor action continue.
        int value=Integer.valueOf("0"+v.getText().toString());
           if((value<0)||(value>0xffff)){
               v.setText("1000");
        Toast.makeText(this.getContext(), "輸入超過範圍(0~9999)", Toast.LENGTH_SHORT).show();
           }
        return false;
    }

    /**
     * Loop and Invert are accepted but not shown; only Hi and Low reach the fields.
     */
    void SetUIValue(int index,int Hi,int Low,int Loop,int Invert) {
        HiTimeValue.get(index).setText(String.valueOf(Hi));
        LowTimeValue.get(index).setText(String.valueOf(Low));
    }

    /**
     * The index follows the comma with no separator, then Hi and Low follow as four hex digits
     * each: index 2 with 1000 and 500 gives "CA,203e801f4".
     */
    String GetCommandString(int index){
        String ResultSTR;
        ResultSTR ="CA,"+index;
        // The mask keeps four hex digits, so 70000 is sent as "1170". An empty field is sent as 0.
        ResultSTR+=String.format("%04x",Integer.valueOf("0"+HiTimeValue.get(index).getText().toString())&0x0000ffff);
		ResultSTR+=String.format("%04x",Integer.valueOf("0"+LowTimeValue.get(index).getText().toString())&0x0000ffff);
        return ResultSTR;
    }

    /**
     * Expects "BT+M2," followed by eleven hex digits: channel, four for Hi, four for Low, Loop and
     * Invert. For example, "BT+M2,103e801f401" sets channel 1 to 1000 and 500. A shorter payload
     * or a channel above 4 throws.
     */
    void RxControlValue(String strTemp) {
        int i;
        List<String> Data = new ArrayList<String>(Arrays.asList(strTemp.split("(,)|\\n")));
        DEBUGMESSAGE("RX:"+strTemp);
        if (Data.get(0).equals("BT+M2")) {
            String strTimerValue=Data.get(1);
            i=Integer.parseInt(strTimerValue.substring(0,1),16);
            int Hi=Integer.parseInt(strTimerValue.substring(1,5),16);
            int Low=Integer.parseInt(strTimerValue.substring(5,9),16);
            int Loop=Integer.parseInt(strTimerValue.substring(9,10),16);
            int Invert=Integer.parseInt(strTimerValue.substring(10,11),16);
            SetUIValue(i,Hi,Low,Loop,Invert);
            DEBUGMESSAGE("RX Command = "+i+" , "+Hi+" , "+Low+" , "+Loop+" , "+Invert);
        }
    }

    
    /**
     * Each command goes to the pages' one send thread and is dropped if not connected.
     */
    private void SendBLECMD(final String strNewCommand) {
   	 mSendQueue.execute(new Runnable() {
			public void run() {
				try {
					if (mService!=null) {
						if (mState == UART_PROFILE_CONNECTED) {
	           	 		mService.writeRXCharacteristic(strNewCommand.getBytes("UTF-8"));
						DEBUGMESSAGE("TX:"+strNewCommand);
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
