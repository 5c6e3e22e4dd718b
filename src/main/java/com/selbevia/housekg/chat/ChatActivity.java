/*
 * Hosts the site's messages page in a WebView and links it to native screens. onCreate builds the
 * page URL from the toolbar height, an optional ad slug or target user, dark mode and the
 * language, then loads it with a bearer token header. Link taps are never loaded in the WebView
 * itself; they are matched by URL substring to app activities or handed to an outside app. The
 * page reports entering and leaving a chat through ChatInterface, and that flag steers back
 * handling. File inputs open a chooser offering a file picker and optional photo and video
 * capture, and onActivityResult passes the chosen URIs back to the page.
 */
package com.selbevia.housekg.chat;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.ads.AdsSellerActivity;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.userpages.favorites.FavoriteAdsActivity;
import com.selbevia.housekg.userprofile.UserBalanceActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends RootActivity {
    private WebView webView;
    private CustomProgressDialog progressDialog;

    /**
     * Target user taken from the intent. It is sent to the page after the first finished load and
     * then cleared, so later loads do not reopen the dialog.
     */
    private String userHash = "";
    /**
     * True while the page shows its user list rather than a chat. ChatInterface sets it, any
     * intercepted link tap clears it, and back handling reads it.
     */
    private boolean isChatExit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chat uses the drawer layout with no toolbar; its content is inflated into the
        // ViewStub below.
        super.setContentView(R.layout.drawer_layout_no_toolbar);

        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(R.layout.content_for_advertisers);
        stub.inflate();

        // Without a login, the login screen opens and this activity is finished.
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this);
            finish();
        }

        setTitle(getResources().getString(R.string.chats));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        WebSettings webSettings = webView.getSettings();

        //Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // The bridge object is reachable from page scripts as window.ChatInterface.
        webView.addJavascriptInterface(new ChatInterface(this), "ChatInterface");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The chrome client supplies onShowFileChooser for file inputs on the page.
        webView.setWebChromeClient(new MyWebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation returns true, so the WebView never loads a tapped link itself.
                // Checks are substring matches tried in order and the first match wins; a URL
                // containing both "comments-block" and "shop=1" opens the ad detail screen.
                Uri uri = Uri.parse(url);
                isChatExit = false;

                if (url.contains("comments-block")) {
                    String adSlug = uri.getLastPathSegment();
                    // The comment-id query parameter must be present and numeric, or
                    // Integer.valueOf throws.
                    int id = Integer.valueOf(uri.getQueryParameter("comment-id"));

                    Intent intent = new Intent(ChatActivity.this, AdDetailActivity.class);
                    intent.putExtra("ad_slug", adSlug);
                    intent.putExtra("isAutoPush", true);
                    intent.putExtra("comment_id", id);
                    startActivity(intent);
                } else if (url.contains("shop=1") || url.contains("reviews=1")) {
                    String slug = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, CompanyDetailActivity.class);
                    intent.putExtra("dealer_slug", slug);
                    if (url.contains("reviews=1")) {
                        intent.putExtra("isAutoPush", true);
                    }
                    startActivity(intent);
                } else if (url.contains("listings.example/user")) {
                    String hash = uri.getLastPathSegment();

                    Intent intent = new Intent(ChatActivity.this, AdsSellerActivity.class);
                    intent.putExtra("user_hash", hash);
                    startActivity(intent);
                } else if (url.contains("listings.example/details")) {
                    String slug = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, AdDetailActivity.class);
                    intent.putExtra("ad_slug", slug);
                    startActivity(intent);
                } else if (url.contains("myaccount/my-balance") || url.contains("/balance")) {
                    Intent intent = new Intent(ChatActivity.this, UserBalanceActivity.class);
                    startActivity(intent);
                } else if (url.contains("/search-params")) {
                    Intent intent = new Intent(ChatActivity.this, FavoriteAdsActivity.class);
                    intent.putExtra("isChatSavedSearchResults", true);
                    startActivity(intent);
                } else if (url.contains("/saved-search/")) {
                    String hash = uri.getLastPathSegment();

                    Intent intent = new Intent(ChatActivity.this, AdsResultListActivity.class);
                    intent.putExtra("isChatSavedSearchResults", true);
                    intent.putExtra("hash", hash);
                    startActivity(intent);
                } else if (url.contains("/house-plus-info")) {
                    startActivity(new Intent(ChatActivity.this, CreateHousePlusActivity.class));
                } else {
                    // Any URL not matched above is handed to an outside app through ACTION_VIEW;
                    // with no app for it, nothing opens.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!userHash.isEmpty()) {
                    // JSONObject.quote turns the hash into a JavaScript string literal; the call
                    // is delayed one second before window.openDialogWithUser runs.
                    String jsStr = "setTimeout(function() { window.openDialogWithUser(" + JSONObject.quote(userHash) + "); }, 1000);";

                    webView.evaluateJavascript(jsStr, null);

                    userHash = "";
                }

                // The dialog can already be null here after onPause.
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A load error also dismisses the spinner, so it does not stay on screen.
                super.onReceivedError(view, request, error);

                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        });

        // Toolbar height is sent in both pixels and dp; for example 168 px at density 3.0 gives
        // "&android=168&height=56.0".
        int px = Utilities.getToolbarHeight(this);
        String url = "&android=" + px;

        float dp = px / getResources().getDisplayMetrics().density;
        url = url + "&height=" + dp;

        Intent intent = getIntent();
        if (intent.hasExtra("slug"))
            url = url + "&ad_slug=" + intent.getStringExtra("slug");

        // A userHash extra wins over to_uh: it is sent later through JavaScript, and to_uh is then
        // left out of the URL.
        if (intent.hasExtra("userHash")) {
            userHash = intent.getStringExtra("userHash");
        } else if (intent.hasExtra("to_uh")) {
            url = url + "&to_uh=" + intent.getStringExtra("to_uh");
        }

        String isDark = Utilities.isNightMode() ? "&isDark=1" : "";
        // Russian uses the root path; any other language adds a prefix, so "en" gives
        // "/en/messages/".
        String langUrl = SharedData.language.equals("ru") ? "" : ("/" + SharedData.language);
        Map<String, String> extraHeaders = new HashMap<>();
        // The token is passed as a header with this loadUrl call.
        extraHeaders.put("Authorization", "Bearer " + SharedData.token);
        // The query always starts with app_view=1, and the parameters built above follow it.
        webView.loadUrl("https://www.listings.example" + langUrl + "/messages/?app_view=1" + url + isDark, extraHeaders);
        progressDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        // After a pause the dialog is gone for good; later callbacks see null and skip dismissing
        // it.
        progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // Outside a chat the activity finishes; in either case the page is also told to go back to
        // its user list.
        if (isChatExit)
            finish();

        webView.evaluateJavascript("window.backToUsersF.call();", null);
    }

    //WebView start
    public class ChatInterface {
        Context context;

        ChatInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void chatExit() {
            // Leaving a chat also asks the app to refresh its badge.
            isChatExit = true;

            app.getBadge();
        }

        @JavascriptInterface
        public void chatEnter() {
            isChatExit = false;
        }

        @JavascriptInterface
        public void dismiss() {
            ChatActivity.this.finish();
        }

        @JavascriptInterface
        public void chatReload() {
            // Bridge methods run on a WebView background thread, so reload is posted to the UI
            // thread.
            runOnUiThread(() -> webView.reload());
        }
    }

    public class Callback extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code for the chooser started in onShowFileChooser.
     */
    private static final int file_req_code = 1;
    private static String file_type = "image/*";

    /**
     * When true, the file picker lets the user select several files at once.
     */
    private boolean multiple_files = true;

    /**
     * Path, with a "file:" prefix, of the last capture file prepared; when video is also offered,
     * the video path replaces the photo path.
     */
    private String cam_file_data = null;
    // The photo's path when a video capture is offered beside it. The camera creates the photo's
    // file only when a photo is taken, so its existence tells the two captures apart.
    private String photo_file_data = null;

    private ValueCallback<Uri> file_data;
    /**
     * Pending page callback; onActivityResult answers it once and then clears it.
     */
    private ValueCallback<Uri[]> file_path;

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Without storage permissions, a request is made and false tells the WebView no
            // chooser was shown.
            if (!file_permission()) {
                return false;
            }

            file_path = filePathCallback;

            boolean allow_images = false;
            boolean allow_videos = false;
            String[] acceptAttributes = fileChooserParams.getAcceptTypes();

            for (String attributes : acceptAttributes) {
                for (String attr : attributes.split(", ?+")) {
                    switch (attr) {
                        case "image/*":
                            allow_images = true;
                            break;
                        case "video/*":
                            allow_videos = true;
                            break;
                        case "*/*":
                            allow_images = true;
                            allow_videos = true;
                            break;
                    }
                }
            }

            // An input with no accept types allows both photo and video capture.
            if (fileChooserParams.getAcceptTypes().length == 0) {
                allow_images = true;
                allow_videos = true;
            }

            Intent photoCaptureIntent = null;
            Intent videoCaptureIntent = null;

            if (allow_images) {
                photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (photoCaptureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        // create_image only builds a path; the camera app creates the file when a
                        // photo is taken.
                        photoFile = create_image();
                        photoCaptureIntent.putExtra("PhotoPath", cam_file_data);
                    } catch (IOException ex) {
                    }

                    if (photoFile != null) {
                        // The "file:" prefix makes the path a file URI string that Uri.parse can
                        // read later.
                        cam_file_data = "file:" + photoFile.getAbsolutePath();
                        photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        cam_file_data = null;
                        photoCaptureIntent = null;
                    }
                }
            }

            // Saves the photo path before video setup can replace cam_file_data.
            photo_file_data = photoCaptureIntent != null ? cam_file_data : null;
            if (allow_videos) {
                videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                if (videoCaptureIntent.resolveActivity(getPackageManager()) != null) {
                    File videoFile = null;
                    try {
                        // createTempFile creates an empty file at once, so the video file exists
                        // even when nothing is recorded.
                        videoFile = create_video();
                    } catch (IOException ex) {
                    }

                    if (videoFile != null) {
                        cam_file_data = "file:" + videoFile.getAbsolutePath();
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                    } else {
                        cam_file_data = null;
                        videoCaptureIntent = null;
                    }
                }
            }

            // The picker uses file_type, so the file list shows only images.
            Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileSelectionIntent.setType(file_type);

            // multiple file upload
            if (multiple_files) {
                fileSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            ArrayList<Intent> intentArray = new ArrayList<Intent>();
            if (photoCaptureIntent != null) {
                intentArray.add(photoCaptureIntent);
            }

            if (videoCaptureIntent != null) {
                intentArray.add(videoCaptureIntent);
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
            // Camera intents appear as extra entries beside the file picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray.toArray(new Intent[0]));

            startActivityForResult(chooserIntent, file_req_code);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelling still answers a waiting callback with null so the chooser can be opened again.
        if (resultCode == RESULT_CANCELED) {
            if (file_path != null) file_path.onReceiveValue(null);
            file_path = null;
            return;
        }

        Uri[] results = null;

        if (resultCode == RESULT_OK) {
            if (file_path == null) {
                return;
            }

            ClipData clipData;
            String stringData = null;
            // A camera that wrote to EXTRA_OUTPUT may return a null intent; the catch then leaves
            // both clipData and stringData null.
            try {
                clipData = intent.getClipData();
                stringData = intent.getDataString();
            } catch (Exception e) {
                clipData = null;
            }

            // so clipdata is null, strdata is null and currentphotopath has data in it
            if (clipData == null && stringData == null && cam_file_data != null) {
                // When both captures were offered, the photo file exists only if a photo was
                // taken; for example, after recording a video it is missing and the video path in
                // cam_file_data is used.
                boolean photoTaken = photo_file_data != null && new File(Uri.parse(photo_file_data).getPath()).exists();
                results = new Uri[]{Uri.parse(photoTaken ? photo_file_data : cam_file_data)};
            } else if (clipData != null) { // checking if multiple files selected or not
                // Each selected item contributes one URI, in selection order.
                final int numSelectedFiles = clipData.getItemCount();
                results = new Uri[numSelectedFiles];

                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                // falls back to the picked data string when no bitmap is returned
                String path = stringData;
                try {
                    // A bitmap in the "data" extra is saved to the media store and its URI string
                    // is used; any failure leaves path as the picked data string.
                    Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                } catch (Exception ex) {
                }

                results = new Uri[]{Uri.parse(path)};
            }
        }

        // For result codes other than OK, results stays null.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    public boolean file_permission() {
        // Android 13 and later check one permission set and older versions another; both use
        // request code 123 and return false while asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
            return false;
        } else {
            return true;
        }
    }

    private File create_image() throws IOException {
        // Name is "img_" plus a yyyyMMdd_HHmmss timestamp and ".jpg", in a FolderName subfolder of
        // the public Pictures directory.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File file = new File(storageDir, "FolderName");
        if (!file.exists()) {
            file.mkdirs();
        }

        File image = new File(file, imageFileName + ".jpg");
        return image;
    }

    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String new_name = "file_" + file_name + "_";
        File sd_directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part to the name and creates the empty .3gp file in the
        // app's own Pictures directory.
        File video = File.createTempFile(new_name, ".3gp", sd_directory);
        return video;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside a chat, back steps through the WebView history first and closes the screen only
        // when there is none. Returning true keeps the key from the activity's default back
        // handling. In a chat, that handling runs onBackPressed, which returns to the user list.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && isChatExit) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //WebView end

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
