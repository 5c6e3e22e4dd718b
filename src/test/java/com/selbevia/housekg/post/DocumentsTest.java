/*
 * Follows a dealer's company verification: from the personal cabinet the documents screen is
 * opened, a picture is picked through the image picker and submitted, and it is later deleted from
 * a reopened screen. The server's user record is read directly to confirm that each step landed
 * there.
 */
package com.selbevia.housekg.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.nex3z.flowlayout.FlowLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.pages.DocumentPickerActivity;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class DocumentsTest extends AppTestBase {

    /** From the app's start, the dealer user 2 opens the cabinet and taps the company verification button. */
    DocumentPickerActivity openDocuments() throws Exception {
        // Sign-in and media access are set up before the app starts, so the feed opens already
        // signed in as user 2.
        signIn(2);
        PostAdTest.grantMedia();
        AdsListActivity main = startApp();
        main.findViewById(R.id.personal_cabinet_item).performClick();
        // The button may not exist, or may not be shown, until the cabinet has loaded, hence both
        // checks.
        waitFor(main, () -> main.findViewById(R.id.company_verify_btn) != null
                && main.findViewById(R.id.company_verify_btn).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.company_verify_btn).performClick();
        DocumentPickerActivity docs = next(main, DocumentPickerActivity.class);
        waitFor(docs, () -> docs.findViewById(R.id.upload_docs_fl).getVisibility() == View.VISIBLE);
        return docs;
    }

    DocumentPickerActivity reopen() {
        // An empty intent carries no extras, so what the screen lists comes from the server.
        DocumentPickerActivity docs = launch(DocumentPickerActivity.class, new Intent());
        waitFor(docs, () -> docs.findViewById(R.id.upload_docs_fl).getVisibility() == View.VISIBLE);
        return docs;
    }

    @Test
    public void uploadVerificationDocumentsThenDeleteOne() throws Exception {
        DocumentPickerActivity docs = openDocuments();
        docs.findViewById(R.id.upload_doc_lt).performClick();
        PostAdTest.sheetPick(docs, docs.getString(R.string.company_picture));
        // The upload option starts the picker for a result, and that request is read here so it
        // can be answered.
        ShadowActivity.IntentForResult picker = PostAdTest.started(docs);
        assertEquals(com.gun0912.tedpicker.ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(PostAdTest.imageFile("licence.jpg")));
        // Returns the chosen file's URI to the screen under the image_uris extra.
        shadowOf(docs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", uris));
        FlowLayout files = docs.findViewById(R.id.upload_docs_fl);
        assertEquals(2, files.getChildCount());
        assertTrue(docs.findViewById(R.id.submit_btn).isEnabled());

        docs.findViewById(R.id.submit_btn).performClick();
        waitFor(docs, docs::isFinishing);
        assertTrue(shadowOf(docs).getResultIntent().getBooleanExtra("company_verified", false));
        JSONObject dealer = server.byId("users", 2).getJSONObject("dealer");
        // Submitting leaves the verification at status 0 and stores the file under its name.
        assertEquals(0, dealer.getJSONObject("verification").getInt("status"));
        JSONArray stored = dealer.getJSONArray("documents");
        assertEquals("licence.jpg", stored.getJSONObject(0).getString("name"));

        // back on the screen the document is listed under review; its delete button removes it on the server
        DocumentPickerActivity again = reopen();
        FlowLayout listed = again.findViewById(R.id.upload_docs_fl);
        waitFor(again, () -> listed.getChildCount() == 2);
        int docId = stored.getJSONObject(0).getInt("id");
        // The delete button's view id is the document's server id, so it is found by that id.
        listed.getChildAt(1).findViewById(docId).performClick();
        waitFor(again, () -> server.log.contains("DELETE /dealer/document/" + docId));
        // Reads the list again from the dealer object taken before, which the server's delete has
        // emptied.
        assertEquals(0, dealer.getJSONArray("documents").length());
    }
}
