/*
 * Runs the company verification screen. It asks the app for the signed-in user's profile and fills
 * the screen in onSelfInfoLoaded and init, which must run before any addDocument call because they
 * set upload_docs_fl and flow_width. The status decides what is shown: documents already on the
 * server appear as links and as tiles, and an upload area appears. New files come from a bottom
 * sheet that opens either the system file chooser or an image picker, and both return through one
 * shared launcher into addDocument. The docs list holds both server documents and picked files,
 * and submit uploads only the picked files.
 */
package com.selbevia.housekg.pages;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.FileUtilities;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the choice made in the upload bottom sheet and the profile data loaded by the app.
 */
public class DocumentPickerActivity extends RootActivity implements
        BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Dealer id from the profile, used in the verification-request path in submit.
     */
    private int dealer_id;

    private FlowLayout upload_docs_fl;
    /**
     * Holds JSONObject entries for documents already on the server and Uri entries for files
     * picked on this screen, in the order their tiles were added.
     */
    private ArrayList<Object> docs;
    /**
     * Collects the server ids of documents the user removed; each id is also deleted on the server
     * at once.
     */
    private ArrayList<Integer> deletedDocs;
    /**
     * Tile width, one third of the flow layout's inner width. It is set in the post runnable in
     * init and is 0 until that runs.
     */
    private int flow_width;
    private Button submit_btn;
    private CustomProgressDialog progressDialog;
    /**
     * The ids given to the two bottom-sheet options, matched again in bottomSheetItemClicked.
     */
    private int TYPE_DOCUMENT = 1;
    private int TYPE_MEDIA = 2;

    /**
     * Both pickers return here. The image picker puts its result in an "image_uris" extra, and the
     * system chooser puts it in getData for one file or in ClipData for several.
     */
    private ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data.hasExtra("image_uris")) {
                        ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
                        if (image_uris != null && image_uris.size() > 0) {
                            for (Uri uri : image_uris) {
                                // Each entry is treated as a filesystem path and rewrapped as a
                                // file: Uri, so its string keeps the file extension that
                                // isUrlImage checks.
                                addDocument(Uri.fromFile(new File(uri.toString())), null);
                            }
                        }
                    } else {
                        ArrayList<Uri> image_uris = new ArrayList<Uri>();
                        // A single pick arrives in getData. With EXTRA_ALLOW_MULTIPLE, several
                        // picks arrive only in ClipData.
                        Uri fileUri = result.getData().getData();
                        if (fileUri != null) {
                            image_uris.add(fileUri);
                        } else {
                            image_uris.addAll(getClipDataUris(result.getData()));
                        }

                        if(image_uris.size() > 0){
                            for (Uri uri : image_uris) {
                                addDocument(uri, null);
                            }
                        }
                    }
                }

                // Runs for every result, cancelled ones included, so the sheet never stays open
                // after a picker returns.
                bottomSheetCustomFragment.dismiss();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be installed before super.onCreate inflates any view, or Iconics icon
        // attributes would not be applied.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_document_picker);
        setTitle(getResources().getString(R.string.verify_company));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        docs = new ArrayList<Object>();
        deletedDocs = new ArrayList<Integer>();

        // Load self info
        app.onSelfInfoLoaded = this;
        // The listener is set first so that the result of this load reaches onSelfInfoLoaded.
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject info) {
        try {
            String company_name = "";
            String company_desc = "";
            int company_status = -1;
            JSONArray company_docs = new JSONArray();
            if (info.has("dealer")) {
                JSONObject dealer = info.getJSONObject("dealer");
                dealer_id = dealer.getInt("id");
                company_name = dealer.getString("name");
                if(dealer.has("verification")){
                    company_status = dealer.getJSONObject("verification").getInt("status");
                }

                if(dealer.has("documents")){
                    company_docs = dealer.getJSONArray("documents");
                }
            }
            company_desc = app.getDataFromHashMap("business_verification").getString("business_verification");
            init(company_name, company_desc, company_status, company_docs);
        } catch (JSONException e) { }
    }

    /**
     * Merges the Intent's data Uri and all ClipData item Uris, dropping nulls and duplicates. For
     * example, if the same Uri is both the data and a clip item, it is returned once.
     */
    private ArrayList<Uri> getClipDataUris(Intent intent) {
        // Use a LinkedHashSet to maintain any ordering that may be
        // present in the ClipData
        LinkedHashSet<Uri> resultSet = new LinkedHashSet<Uri>();
        Uri uri = intent.getData();
        if (uri != null) {
            resultSet.add(uri);
        }
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i=0; i<clipData.getItemCount(); i++) {
                uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    resultSet.add(uri);
                }
            }
        }
        return new ArrayList<>(resultSet);
    }

    /**
     * Decides by status: 0 or 2 shows the server documents as links plus the upload area, 1 shows
     * only the links, and -1 shows only the upload area. Links also need a non-empty document
     * list.
     */
    private void init(String company_name, String company_desc, int company_status, JSONArray company_docs) {
        try {
            TextView desc_txt = findViewById(R.id.desc_txt);
            Spanned desc_str = Html.fromHtml(company_desc);
            desc_txt.setMovementMethod(LinkMovementMethod.getInstance());
            desc_txt.setText(desc_str);

            String desc2_body = "";
            if(company_status >= 0 ){
                // The status text comes from a string resource named by number; for example,
                // status 2 reads COMPANY_STATUS_2.
                String strCompStat = Utilities.getStringByIdName(this, "COMPANY_STATUS_"+company_status);
                desc2_body = getResources().getString(R.string.your_company_status, strCompStat);
            }else{
                desc2_body = getResources().getString(R.string.you_send_for_verification_x_company, company_name);
            }

            TextView desc2_txt = findViewById(R.id.desc2_txt);
            Spanned desc2_str = Html.fromHtml(desc2_body);
            desc2_txt.setMovementMethod(LinkMovementMethod.getInstance());
            desc2_txt.setText(desc2_str);

            submit_btn = findViewById(R.id.submit_btn);

            // An empty name means the profile had no dealer, so neither the links nor the upload
            // area are shown.
            if (!company_name.isEmpty()) {
                if(company_docs.length() > 0 && (company_status == 1 || company_status == 0 || company_status == 2)){
                    String desc3_body = "";
                    for(int j = 0;  j < company_docs.length(); j++){
                        JSONObject md = company_docs.getJSONObject(j);
                        // Each document becomes a link to its url, with blank lines between links
                        // but none after the last. For example, two documents give "a<br /><br
                        // />b".
                        desc3_body += "<a href=\""+md.getString("url")+"\">"+md.getString("name")+"</a>";
                        if(j != company_docs.length()-1){
                            desc3_body += "<br /><br />";
                        }
                    }

                    TextView desc3_txt = findViewById(R.id.desc3_txt);
                    Spanned desc3_str = Html.fromHtml(desc3_body);
                    desc3_txt.setMovementMethod(LinkMovementMethod.getInstance());
                    desc3_txt.setText(desc3_str);
                    desc3_txt.setVisibility(View.VISIBLE);
                }

                if(company_status == -1 || company_status == 0 || company_status == 2) {
                    upload_docs_fl = findViewById(R.id.upload_docs_fl);
                    upload_docs_fl.setVisibility(View.VISIBLE);

                    // This local variable is the same view as the submit_btn field set above.
                    Button submit_btn = findViewById(R.id.submit_btn);
                    submit_btn.setVisibility(View.VISIBLE);
                    submit_btn.setOnClickListener((View v) -> submit());

                    LinearLayout upload_doc_lt = findViewById(R.id.upload_doc_lt);
                    upload_doc_lt.setOnClickListener((View v) -> showBottomSheet());

                    // Posting defers the work until the layout has been measured, so getWidth is
                    // no longer 0. For example, a width of 1080 with spacings of 30 and 10 gives
                    // (1080 - 60 - 20) / 3 = 333; the integer division happens before floor.
                    upload_docs_fl.post(new Runnable() {
                        @Override
                        public void run() {
                            int horizontal_spacing = (int) getResources().getDimension(R.dimen.padding_10);
                            int photo_thumb_spacing = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);
                            flow_width = (int) Math.floor((upload_docs_fl.getWidth() - horizontal_spacing * 2 - photo_thumb_spacing * 2) / 3);

                            try{
                                for(int k = 0;  k < company_docs.length(); k++) {
                                    JSONObject mediaDoc = company_docs.getJSONObject(k);
                                    // Server documents are passed with their id so their delete
                                    // button also deletes them on the server.
                                    DocumentPickerActivity.this.addDocument(mediaDoc, mediaDoc.getString("id"));
                                }
                            }catch(JSONException e){ }
                        }
                    });
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * The fragment is kept in a field because the launcher callback dismisses it once a picker
     * returns.
     */
    private void showBottomSheet() {
        try {
            JSONArray uploadOptions = new JSONArray();
            uploadOptions.put(new JSONObject().put("id", TYPE_DOCUMENT).put("name", getResources().getString(R.string.company_document)));
            uploadOptions.put(new JSONObject().put("id", TYPE_MEDIA).put("name", getResources().getString(R.string.company_picture)));
            ItemObj itemObj = new ItemObj(getResources().getString(R.string.upload_image), "", 0, "picker", false, false, -1);
            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, uploadOptions, this);
            bottomSheetCustomFragment.setCallback(this);
            bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
        }catch (JSONException e){ }
    }

    private void startFilePicker() {
        String[] mimetypes = new String[] {
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain",
                "application/pdf",
                "application/zip"
        };

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.upload_docs));
        launcher.launch(chooser);
    }

    /**
     * Android 13 and above use the STORAGE_PERMISSIONS_33 set, and older versions use
     * STORAGE_PERMISSIONS. When permissions are missing, this call only requests them and does not
     * open the picker.
     */
    private void startMediaPicker(){
        // Check storage permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try{
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.upload_docs);
                // The image picker accepts between 1 and 30 images per launch.
                config.setSelectionMin(1);
                config.setSelectionLimit(30);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setFlashOn(false);

                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                launcher.launch(intent);
            }catch(SecurityException e){
                Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj object, int i, JSONObject uploadOption) {
        try {
            if (uploadOption.getInt("id") == TYPE_DOCUMENT) {
                startFilePicker();
            } else if (uploadOption.getInt("id") == TYPE_MEDIA) {
                startMediaPicker();
            }
        }catch (JSONException e){ }
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {

    }

    /**
     * Builds one tile, adds it to the flow layout and adds the document to docs. It also resizes
     * the upload tile to flow_width and left-aligns the layout. It requires init's post runnable
     * to have run and submit_btn to be set. Image extensions get a photo thumbnail loaded by Ion,
     * and other files get a tile showing the name. The delete button's tag holds the document
     * object, and its view id holds the server id, or 0 for a new file.
     */
    private void addDocument(Object document, String doc_id){

        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View child;
            ViewGroup.LayoutParams params;
            LinearLayout upload_doc_lt = upload_docs_fl.findViewById(R.id.upload_doc_lt);
            ViewGroup.LayoutParams uploadParams = upload_doc_lt.getLayoutParams();
            uploadParams.width = flow_width;
            upload_doc_lt.setLayoutParams(uploadParams);
            upload_docs_fl.setGravity(Gravity.LEFT);

            if(document instanceof JSONObject){
                String name = ((JSONObject) document).getString("name");
                String url = ((JSONObject) document).getString("url");
                // The url is lowercased because isUrlImage compares extensions case-sensitively.
                if(isUrlImage(url.toLowerCase())){
                    child = (View) inflater.inflate(R.layout.photo_thumb_item, null);
                    ImageView photoThumb = child.findViewById(R.id.photoThumb);
                    params = photoThumb.getLayoutParams();
                    int imageResource = Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image;
                    Ion.with(photoThumb)
                            .placeholder(imageResource)
                            .error(imageResource)
                            .load(url);
                }else{
                    child = (View) inflater.inflate(R.layout.doc_thumb_item, null);
                    TextView title_txt = child.findViewById(R.id.title_txt);
                    params = title_txt.getLayoutParams();
                    title_txt.setText(name);
                }
                // Tapping a server document opens its url in whatever app handles ACTION_VIEW.
                child.setOnClickListener((View c) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                });
            }else {
                // Only Uris whose string ends in an image extension get a thumbnail; a content:
                // Uri without one falls through to the name tile.
                if(isUrlImage(document.toString().toLowerCase())){
                    child = (View) inflater.inflate(R.layout.photo_thumb_item, null);
                    ImageView photoThumb = child.findViewById(R.id.photoThumb);
                    params = photoThumb.getLayoutParams();
                    int imageResource = Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image;
                    Ion.with(photoThumb)
                            .placeholder(imageResource)
                            .error(imageResource)
                            .load(document.toString());
                }else{
                    child = (View) inflater.inflate(R.layout.doc_thumb_item, null);
                    TextView title_txt = child.findViewById(R.id.title_txt);
                    params = title_txt.getLayoutParams();
                    // For picked files the shown name comes from FileUtilities rather than from
                    // the Uri string.
                    title_txt.setText(FileUtilities.getFileName(this, (Uri) document));
                }
            }

            params.width = flow_width;
            child.setLayoutParams(params);
            docs.add(document);
            upload_docs_fl.addView(child);

            ImageButton deleteThumb = child.findViewById(R.id.deleteThumb_btn);
            deleteThumb.setTag(document);
            if (doc_id != null) {
                // The server id must be a numeric string, because it is parsed into the view id
                // that the delete handler reads back.
                deleteThumb.setId(Integer.valueOf(doc_id));
            } else {
                deleteThumb.setId(0);
            }
            deleteThumb.setOnClickListener((View v) -> {
                int tag_id = v.getId();
                // Only server documents (id > 0) are deleted remotely, and this happens at once,
                // not on submit. New files are just dropped locally.
                if (tag_id > 0) {
                    deletedDocs.add(tag_id);
                    deleteDocument(tag_id);
                }

                upload_docs_fl.removeView(child);
                // The tag is the same object that was added to docs, so equals finds it and
                // removes one entry.
                docs.remove(v.getTag());
                if (docs.size() == 0) {
                    upload_docs_fl.setGravity(Gravity.CENTER);
                }

                // Submit stays enabled while any tile remains, server documents included.
                submit_btn.setEnabled(docs.size() > 0);
            });

            submit_btn.setEnabled(docs.size() > 0);
        }catch (JSONException e){ }
    }

    /**
     * Takes the text after the last dot and looks it up in Constants.IMAGE_EXTENSIONS. For
     * example, "scan.jpg" gives "jpg". With no dot, or a dot only at index 0, the extension is ""
     * and the result is false.
     */
    private boolean isUrlImage(String url) {
        List<String> images = Arrays.asList(Constants.IMAGE_EXTENSIONS);
        String ext = "";
        int i = url.lastIndexOf('.');
        if (i > 0) {
            ext = url.substring(i+1);
        }

        if (images.contains(ext)) {
            return true;
        }

        return false;
    }

    /**
     * Uploads only the Uri entries, skipping server documents. The counter c numbers just the
     * uploaded files, so for docs of [server, file, file] the keys are documents[0] and
     * documents[1]. Only an "outcome" of "success" returns RESULT_OK with company_verified set and
     * closes the screen.
     */
    private void submit() {
        try {
            progressDialog.show();
            RequestParams params = new RequestParams();
            int c = 0;
            for (Object document : docs) {
                if(document instanceof JSONObject){
                    continue;
                }

                // Reading a file can throw IOException. The catch below then shows an error and no
                // request is sent.
                params.put("documents["+c+"]", FileUtilities.from(this, (Uri) document));
                c++;
            }

            ApiRestClient.postPhotos("/dealer/" + dealer_id+"/verification-request", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject message) {
                    try {
                        if (message != null && message.has("outcome")) {
                            if (message.getString("outcome").equals("success")) {
                                Utilities.showToastMsg(DocumentPickerActivity.this, getResources().getString(R.string.company_verification_under_review));
                                Intent data = new Intent();
                                data.putExtra("company_verified", true);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                    }

                    progressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray message) {
                    Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject message) {
                    Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                    Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } catch (IOException e) {
            Log.d("MyActivity", "IOException = " + e);
            progressDialog.hide();
            Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
        }
    }

    /**
     * Sends a DELETE for one server document. Success shows a toast, and every other callback
     * shows the generic error. The progress dialog is hidden in all four callbacks.
     */
    private void deleteDocument(int photo_id) {
        progressDialog.show();
        ApiRestClient.delete("/dealer/document/" + photo_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject message) {
                try {
                    if (message != null && message.has("outcome")) {
                        if (message.getString("outcome").equals("success")) {
                            Utilities.showToastMsg(DocumentPickerActivity.this, getResources().getString(R.string.company_document_deleted));
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                }

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray message) {
                Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject message) {
                Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                Utilities.showDialog(DocumentPickerActivity.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to analytics each time the screen resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.verified_company), null);
    }
}
