/*
 * Signs in as user 3, opens the notifications screen directly and checks that tapping the first of
 * three rows marks it read on the server and opens its ad.
 */
package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;

import com.selbevia.housekg.ads.AdsListActivity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.NotificationsActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import org.junit.Test;

public class NotificationsTest extends PagesTestBase {

    @Test
    public void listsTheUsersNotificationsAndMarksOneRead() throws Exception {
        AdsListActivity feed = startApp();
        signIn(3);
        NotificationsActivity screen = launch(NotificationsActivity.class, new Intent(feed, NotificationsActivity.class));
        RecyclerView list = screen.findViewById(R.id.recycleView);

        row(screen, list, 3, 0).performClick();

        // optInt yields 0 while the field is absent, so the wait only ends once the server has
        // stored the read flag.
        waitFor(screen, () -> server.byId("notifications", 1).optInt("is_read") == 1);
        Intent ad = started(screen);
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(2, ad.getIntExtra("ad_id", 0));
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
