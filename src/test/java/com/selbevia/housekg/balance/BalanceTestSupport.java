package com.selbevia.housekg.balance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import android.app.ProgressDialog;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of area F's tests: the screens' rows, dialogs and toasts. */
abstract class BalanceTestSupport extends AppTestBase {

    /** From the app's start, user 1 signed in, the balance screen through the cabinet's fill-balance button. */
    protected UserBalanceActivity openBalance() throws Exception {
        signIn(1);
        com.selbevia.housekg.ads.AdsListActivity main = startApp();
        main.findViewById(R.id.personal_cabinet_item).performClick();
        // the button hands on the balance of the cabinet's first load
        waitFor(main, () -> main.findViewById(R.id.balance_txt) != null && text(main.getWindow().getDecorView(), R.id.balance_txt).length() > 0);
        main.findViewById(R.id.fill_balance_btn).performClick();
        return next(main, UserBalanceActivity.class);
    }

    /** Plays a few frames (about 0.4 s) so that an answer already on its way is handled. */
    protected static void settle(Activity activity) {
        int[] frames = {0};
        waitFor(activity, () -> ++frames[0] > 20);
    }

    /** The row at position, once the list has laid it out. */
    protected static View row(Activity activity, RecyclerView list, int position) {
        waitFor(activity, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message dialogs shown so far (Utilities.showDialog and the like), progress dialogs left out. */
    protected static List<AlertDialog> messageDialogs() {
        List<AlertDialog> found = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) found.add((AlertDialog) d);
        }
        return found;
    }

    /** The message of the message dialog shown last, if it is still showing, else null. */
    protected static String dialogMessage() {
        List<AlertDialog> dialogs = messageDialogs();
        AlertDialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static AlertDialog lastDialog() {
        List<AlertDialog> dialogs = messageDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    /** Runs the action and waits for the message dialog that it leads to; returns its message. */
    protected static String dialogAfter(Activity activity, Runnable action) {
        int before = messageDialogs().size();
        action.run();
        waitFor(activity, () -> messageDialogs().size() > before);
        return dialogMessage();
    }

    /** The text of the toast shown last (Utilities.showToastMsg), or null. */
    protected static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView(), R.id.text);
    }

    /** Whether the server was asked method path (the request line of its log starts so). */
    protected boolean requested(String methodAndPath) {
        while (true) {
            try {
                return server.log.stream().anyMatch(line -> line.startsWith(methodAndPath));
            } catch (java.util.ConcurrentModificationException e) {
                // the server's threads are writing its log: read it again
            }
        }
    }
}
