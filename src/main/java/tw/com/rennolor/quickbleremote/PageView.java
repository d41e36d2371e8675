package tw.com.rennolor.quickbleremote;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for every page; each page must supply refresh.
 */
public abstract class PageView extends RelativeLayout {
    /**
     * The one thread that sends every page's commands, one at a time in the order given, since
     * the board takes one write at a time on its RX characteristic.
     */
    static final ExecutorService mSendQueue = Executors.newSingleThreadExecutor();

   public PageView(Context context) {
        super(context);
    }

    public abstract void refresh();
}
