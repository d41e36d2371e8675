package tw.com.rennolor.quickbleremote;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs MainActivity in Robolectric, connects it to the Board
 * stand-in through the Connect button and the scan list, uses each page once and prints every
 * command that the board receives.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        MainActivityTest app = new MainActivityTest();
        app.setUp();
        app.connect();
        MainActivity activity = app.activity;
        System.out.println("App: " + activity.connectButton.getText());
        activity.findViewById(R.id.switchUSB1).performClick();
        System.out.println("Board received: " + app.sent());
        activity.findViewById(R.id.tabTimers).performClick();
        activity.findViewById(R.id.TimerSentBtn).performClick();
        app.idle(100);
        for (int channel = 0; channel < 5; channel++) {
            app.idle(200);
            System.out.println("Board received: " + app.sent());
        }
        app.idle(200);
        activity.findViewById(R.id.tabButtons).performClick();
        app.idle(100);
        for (String command; (command = app.board.received.poll(1, TimeUnit.SECONDS)) != null; ) {
            System.out.println("Board received: " + command);
        }
    }
}
