/*
 * Signs in as user 3, opens the reports list from drawer item 15 and checks what a tap on each of
 * its two rows does.
 */
package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbevia.housekg.ads.AdsListActivity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import org.junit.Test;

public class MyReportsTest extends PagesTestBase {

    @Test
    public void listsTheUsersReportsAReportInWorkExplainsItselfAReadyOneOpensItsUrl() throws Exception {
        AdsListActivity feed = startApp();
        signIn(3);
        drawer(feed, 15);
        MyRealtyReportsActivity reports = next(feed, MyRealtyReportsActivity.class);
        RecyclerView list = reports.findViewById(R.id.myreports_rv);

        row(reports, list, 2, 0).performClick();
        // The first row's report is still in work, so its tap only shows the status explanation.
        assertEquals(reports.getString(R.string.eni_status_desc), message(dialog()));

        row(reports, list, 2, 1).performClick();
        Intent pdf = started(reports);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The data string is also the failure message, so a wrong URL shows up in the report.
        assertTrue(pdf.getDataString(), pdf.getDataString().endsWith("/images/report-1.pdf"));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
