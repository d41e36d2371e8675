package tw.com.rennolor.quickbleremote;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base class for every page; each page must supply refresh.
 */
public abstract class PageView extends RelativeLayout {
   public PageView(Context context) {
        super(context);
    }

    public abstract void refresh();
}
