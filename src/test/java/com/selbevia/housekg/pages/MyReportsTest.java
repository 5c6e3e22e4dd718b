package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import org.junit.Test;

public class MyReportsTest extends PagesTestBase {

    @Test
    public void listsTheUsersReportsAReportInWorkExplainsItselfAReadyOneOpensItsUrl() throws Exception {
        Activity home = home();
        signIn(3);
        MyRealtyReportsActivity reports = launch(MyRealtyReportsActivity.class, new Intent(home, MyRealtyReportsActivity.class));
        RecyclerView list = reports.findViewById(R.id.myreports_rv);

        row(reports, list, 2, 0).performClick();
        assertEquals(reports.getString(R.string.eni_status_desc), message(dialog()));

        row(reports, list, 2, 1).performClick();
        Intent pdf = started(reports);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString(), pdf.getDataString().endsWith("/images/report-1.pdf"));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
