/*
 * Static helpers shared across the app's screens: unit and text formatting, lenient parsing of
 * server date strings, linear lookups in org.json arrays and maps, dialog, toast and navigation
 * shortcuts, image downscaling, and Gson round trips for ItemObj maps and MapBounds. Many helpers
 * read global state from SharedData, such as the language code, the logged-in flag and the
 * application context. ratingHelper may first fetch the caller's own rating entry over the
 * network, then hands off to the private renderReviewsView, which fills a rating row and wires its
 * click target. compressImage reads image bounds, asks calculateInSampleSize for a decode step,
 * then scales and rotates. The two toast helpers share one static Toast, so a new message cancels
 * the one still showing.
 */
package com.selbevia.housekg.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsSellerActivity;
import com.selbevia.housekg.building.BuildersActivity;
import com.selbevia.housekg.building.BuildingDetailActivity;
import com.selbevia.housekg.building.BuildingsActivity;
import com.selbevia.housekg.company.CompaniesActivity;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.company.CreateCompanyActivity;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.MapBounds;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.BuyProductActivity;
import com.selbevia.housekg.pages.CreditActivity;
import com.selbevia.housekg.pages.ForAdvertisersActivity;
import com.selbevia.housekg.pages.MagazineActivity;
import com.selbevia.housekg.pages.MagazineArticleActivity;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.reviews.ReviewsAddActivity;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Utilities {
    // Private so that the class only holds static members and is never instantiated.
    private Utilities() {

    }

    // Uses the system display density from Resources.getSystem(), not the passed context's
    // resources, and truncates toward zero: 10 dp at density 2.625 is 26.25, returned as 26, and
    // 16 dp gives 42.
    public static int dpToPx (Context context, int dp) {
        Resources r = context.getResources();
        return (int) (dp * r.getSystem().getDisplayMetrics().density);
    }

    // Only the exact value 1 yields the "yes" string; 0, 2 or -1 all yield "no".
    public static String convertIntToBoolText (int mInt, Context context) {
        return (mInt == 1) ? context.getResources().getString(R.string.yes) : context.getResources().getString(R.string.no);
    }

    // Accepts anything Double.parseDouble accepts, including signs, exponents such as "1e3",
    // surrounding whitespace, "NaN" and "Infinity". Only NumberFormatException is caught, so a
    // null argument throws NullPointerException out of this method.
    public static boolean isNumeric(String str) {
        try {
            double number = Double.parseDouble(str);
            return true;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

    // The pattern allows an optional minus sign and digits only, so "0" and "-0" pass, "-3" fails
    // the sign check, and "3.0" or " 3" fail the pattern. A digit string beyond int range makes
    // parseInt throw NumberFormatException, which is not caught here.
    public static Boolean isValidBadge (String str) {
        if (str != null && str.matches("^-?\\d+$")) {
            return Integer.parseInt(str) >= 0;
        }

        return false;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        // Local part of word characters, dots and dashes, then one or more dot-terminated domain
        // labels, then a final label of 2 to 4 letters; CASE_INSENSITIVE lets the [A-Z] class
        // accept lowercase too. A final label of five or more letters does not match.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    // Reads a date and time in the default locale and time zone and writes only day.month.year,
    // dropping the time. Any ParseException yields the empty string, so callers must treat "" as
    // failure.
    public static String parseDate (String str) {
        String date = "";

        try {
            Date str_date = (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")).parse(str);
            date = (new SimpleDateFormat("dd.MM.yyyy")).format(str_date);

        } catch (ParseException e) {

        }

        return date;
    }

    // Uses the 24-hour field; the output keeps hours and minutes and drops seconds, and
    // unparseable input returns "".
    public static String parseDateToFullTimestamp (String str) {
        String timestamp = "";

        try {
            Date str_date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(str);
            timestamp = (new SimpleDateFormat("dd.MM.yyyy HH:mm")).format(str_date);

        } catch (ParseException e) {

        }

        return timestamp;
    }

    // Builds a GET URL for an external counter image: refer is the site root, page is that root
    // plus the page segment and a slash, and razresh carries the size as width x height, so 1080
    // and 1920 give "1080x1920". Math.random() makes each generated URL distinct.
    public static String getNetKgUrl (String page, int maxWidth, int maxHeight) {
        double rand = Math.random();
        String refer = "https://www.realty.example/";
        String mPage = refer + page + "/";

        String subUrl = "id=COUNTER_ID&refer=" + refer + "&page=" + mPage + "&c=yes&java=now&razresh=" + maxWidth + "x" + maxHeight + "&cvet=32&jscript=1.3&rand=" + rand;
        String fullUrl = "http://www.net.kg/img.php?" + subUrl;

        return fullUrl;
    }

    // Same counter URL shape, but page joins the site root directly to url, so url should start
    // with a slash, and refer is the root, a slash and page, with another slash added in the
    // query.
    public static String getDetailNetKgUrl (String page, String url, int maxWidth, int maxHeight) {
        double rand = Math.random();
        String mPage = "https://www.realty.example" + url;
        String refer = "https://www.realty.example/" + page;

        String subUrl = "id=COUNTER_ID&refer=" + refer + "/&page=" + mPage + "&c=yes&java=now&razresh=" + maxWidth + "x" + maxHeight + "&cvet=32&jscript=1.3&rand=" + rand;
        String fullUrl = "http://www.net.kg/img.php?" + subUrl;

        return fullUrl;
    }

    // Returns epoch milliseconds as decimal text, reading the string in the device's default time
    // zone; "" when parsing fails.
    public static String parseDateToTimestamp (String str) {
        String timestamp = "";

        try {
            Date str_date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(str);
            timestamp = String.valueOf( str_date.getTime() );

        } catch (ParseException e) {

        }

        return timestamp;
    }

    // Walks entries in map order and returns the first whose "id" text parses to id; the Integer
    // from valueOf unboxes against the int parameter, so numbers are compared. A JSONException on
    // any entry, such as a missing "id", ends the whole scan with null even if a later entry would
    // match, and a non-numeric id throws NumberFormatException, which is not caught.
    public static JSONObject findObjByIdFromMap(LinkedHashMap<String, JSONObject> mapData, int id) {
        JSONObject obj = null;
        try {
            for (Map.Entry<String, JSONObject> entry : mapData.entrySet())
            {
                JSONObject value = entry.getValue();
                if (Integer.valueOf(value.getString("id")) == id) {
                    obj = value;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return obj;
    }

    // Same scan over a JSONArray; the cast assumes each element is a JSONObject. Null comes back
    // when nothing matches or a JSONException stops the loop.
    public static JSONObject findObjByIdFromJSON(JSONArray jArray, int id) {
        JSONObject obj = null;
        try {
            int length = jArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject listObj = (JSONObject) jArray.get(i);

                if (Integer.valueOf(listObj.getString("id")) == id) {
                    obj = listObj;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return obj;
    }

    // String overload: compares the "id" value as text, so "07" does not match "7", while a
    // numeric id 7 in the JSON is compared through its string form "7".
    public static JSONObject findObjByIdFromJSON(JSONArray jArray, String value) {
        JSONObject obj = null;
        try {
            int length = jArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject listObj = (JSONObject) jArray.get(i);

                if (listObj.getString("id").equals(value)) {
                    obj = listObj;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return obj;
    }

    // Like findObjByIdFromJSON but reads the numeric value from the caller's key instead of "id".
    public static JSONObject findObjByIdAndKeyFromJSON(JSONArray jArray, int id, String key) {
        JSONObject obj = null;
        try {
            int length = jArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject listObj = (JSONObject) jArray.get(i);

                if (Integer.valueOf(listObj.getString(key)) == id) {
                    obj = listObj;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return obj;
    }


    // Text comparison on an arbitrary key; the first match wins and null comes back when none
    // match.
    public static JSONObject findObjByKeyFromJSON(JSONArray jArray, String value, String key) {
        JSONObject obj = null;
        try {
            int length = jArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject listObj = (JSONObject) jArray.get(i);

                if (listObj.getString(key).equals(value)) {
                    obj = listObj;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return obj;
    }

    // Returns the list position of the first object whose "ad_id" parses to id, or -1 when absent
    // or when a JSONException stops the scan.
    public static int findIndexByIdFromAdJSONList (List<JSONObject> data, int id) {
        int position = -1;
        try {
            int length = data.size();

            for (int i = 0; i < length; i++) {
                JSONObject listObj = (JSONObject) data.get(i);

                if (Integer.valueOf(listObj.getString("ad_id")) == id) {
                    position = i;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return position;
    }

    // Returns 0 both when the first element matches and when nothing matches or a JSONException
    // occurs, so callers cannot tell those cases apart by the result.
    public static int getPositionIndex(JSONArray array, String value)
    {
        int index = 0;
        try {
            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject obj = (JSONObject) array.get(i);

                if (obj.getString("id").equals(value)) {
                    index = i;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return index;
    }

    // Non-cancelable message box: back presses and outside taps do not close it, while the OK
    // button's empty listener still lets the dialog dismiss itself. Any exception from show(),
    // such as when the context's window is already gone, is swallowed and no dialog appears.
    public static void showDialog(final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                });

        final AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch(Exception e) {

        }
    }

    // CharSequence overload so styled text, for example from Html.fromHtml, keeps its spans.
    public static void showDialog(final Context context, CharSequence msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                });

        final AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch(Exception e) {

        }
    }

    // Same non-cancelable OK dialog with a title line above the message.
    public static void showDialogWithTitle (final Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                });

        final AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch(Exception e) {

        }
    }

    // When nothing has focus, a throwaway View stands in so hideSoftInputFromWindow still receives
    // a window token from some view.
    public static void hideKeyboard (Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();

        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }

        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    // Shared by showToastMsg and showToastMsgLong: each call cancels the toast held here before
    // showing its own, so rapid messages replace each other instead of queueing.
    private static Toast toastObj;
    public static void showToastMsg (Activity activity, String msg) {
        if (toastObj != null) toastObj.cancel();

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.text);
        text.setText(msg);

        toastObj = new Toast(activity);
        // Short toast at the bottom with a 100 pixel vertical offset.
        toastObj.setGravity(Gravity.BOTTOM, 0, 100);
        toastObj.setDuration(Toast.LENGTH_SHORT);
        toastObj.setView(layout);
        toastObj.show();
    }

    public static void showToastMsgLong (Activity activity, String msg) {
        if (toastObj != null) toastObj.cancel();

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.text);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setText(msg);

        toastObj = new Toast(activity);
        // The long variant sits higher, 200 pixels from the bottom, and centers its message text.
        toastObj.setGravity(Gravity.BOTTOM, 0, 200);
        toastObj.setDuration(Toast.LENGTH_LONG);
        toastObj.setView(layout);
        toastObj.show();
    }

    // Millisecond units; DAY_MILLIS is 86,400,000, which still fits in an int.
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    // Side effect: sets the process-wide Joda default zone to a fixed UTC+6 offset before parsing,
    // so the input is read as UTC+6 wall time and every later Joda call without an explicit zone
    // also uses UTC+6. PrettyTime then renders the gap to now as relative text in
    // SharedData.language. A string not in yyyy-MM-dd HH:mm:ss form makes Joda throw
    // IllegalArgumentException, which is not caught.
    public static String parseToHumanDate(String dateTimeStr) {
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(6));
        Date myDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dateTimeStr).toDate();

        return new PrettyTime(new Locale(SharedData.language)).format(myDate);
    }

    // Same global zone change; returns the day of month without a leading zero, the full month
    // name in SharedData.language, and the year, separated by single spaces.
    public static String parseToNameDate(String dateTimeStr) {
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(6));
        DateTime date = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dateTimeStr);
        String monthName = date.toString("MMMM", new Locale(SharedData.language));

        return date.getDayOfMonth() + " " + monthName + " " + date.getYear();
    }

    // Returns a new array that starts with a placeholder {id: 0, name: title} followed by the
    // original elements, which are the same object references; the input array is left unchanged.
    // Any JSONException yields null.
    public static JSONArray addEmptyJsonObjToJsonArray (JSONArray jArray, String title) {
        try {
            JSONObject empty_obj = new JSONObject();
            empty_obj.put("id", 0);
            empty_obj.put("name", title);

            JSONArray new_jArray = new JSONArray();
            new_jArray.put(empty_obj);

            int array_length = jArray.length();
            for (int i=0; i < array_length; i++) {
                new_jArray.put(jArray.get(i));
            }

            return new_jArray;

        } catch (JSONException e) {
            return null;
        }
    }


    // Chooses the comment noun form from the last digit and last two digits: 21 takes
    // comment_multiple because it ends in 1 but not 11, 22 takes comment_single, and 11, 12, 5 and
    // 0 take comment_amount.
    public static String commentsTotalAndNew (int all_total, int total, Activity activity) {
        int last_digit1 = all_total % 10;
        int last_third_digit1 = all_total % 100;


        String msg = all_total + " ";

        if (last_digit1 == 1 && last_third_digit1 != 11) {
            msg += activity.getResources().getString(R.string.comment_multiple);

        } else if (last_digit1 == 2 || last_digit1 == 3 || last_digit1 == 4) {

            if (last_third_digit1 == 12 || last_third_digit1 == 13 || last_third_digit1 == 14) {
                msg += activity.getResources().getString(R.string.comment_amount);

            } else {
                msg += activity.getResources().getString(R.string.comment_single);
            }



        } else {
            msg += activity.getResources().getString(R.string.comment_amount);
        }

        // The " / N" part is added only for a non-zero new count: 1 and 21 take new_single, 11 and
        // other values take new_multiple. Trace: all_total 22 and total 1 give "22 " plus
        // comment_single, then " / 1 " plus new_single.
        if (total != 0) {
            int last_digit2 = total % 10;
            int last_third_digit2 = total % 100;

            msg += " / " + total + " ";

            if (last_digit2 == 1 && last_third_digit2 != 11) {
                msg += activity.getResources().getString(R.string.new_single);

            } else {
                msg += activity.getResources().getString(R.string.new_multiple);
            }

        }

        return msg;
    }

    // Expects word to hold three forms in order: index 0 for numbers ending in 1, index 1 for
    // those ending in 2 to 4, index 2 otherwise.
    public static String wordDeclension (int number, ArrayList word) {
        // 1 отзыв, 3 отзыва, 5 отзывов, 12 отзывов
        List<Integer> declensionIndexes = new ArrayList<>(Arrays.asList(2, 0, 1, 1, 1, 2));
        // When the last two digits are 5 to 19 index 2 is forced; otherwise the last digit, capped
        // at 5, indexes declensionIndexes. Traces: 21 gives index 0, 11 gives 2, 104 gives 1, and
        // 0 maps through declensionIndexes[0] to 2.
        return number + " " + word.get(number % 100 > 4 && number % 100 < 20 ? 2 : declensionIndexes.get(Math.min(number % 10, 5)));
    }

    // Fills the three forms in the order single, multiple, amount, matching indexes 0, 1, 2 in
    // wordDeclension; based selects the longer wording. Strings come from SharedData's context,
    // not a caller context.
    public static String totalReviewsText (int number, boolean based) {
        ArrayList<String> words = new ArrayList<>();
        words.add(SharedData.getContext().getResources().getString( based ? R.string.review_single_based : R.string.review_single) );
        words.add(SharedData.getContext().getResources().getString( based ? R.string.review_multiple_based : R.string.review_multiple) );
        words.add(SharedData.getContext().getResources().getString( based ? R.string.review_amount_based : R.string.review_amount) );

        String msg = wordDeclension(number, words);

        return msg;
    }

    // Mutates data: when it carries both "id" and "entity_type_id", the reviews endpoint is
    // queried with limit 0 and offset 0, and a non-null "my_review" from the reply is copied into
    // data before rendering. In that path rendering only happens after a reply with outcome
    // "success"; failures and array replies leave the view as it was. Without those keys the view
    // is rendered at once from data alone.
    public static void ratingHelper (final View ratingView, final JSONObject data, final String type, final Context context) {
        try {
            if ( data.has("id") && data.has("entity_type_id") ) {
                final int entity_id = data.getInt("id");
                final int entity_type_id = data.getInt("entity_type_id");

                ApiRestClient.get("/reviews/" + entity_type_id + "/" + entity_id + "?limit=0&offset=0", null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                if (response.has("my_review") && !response.isNull("my_review")) {
                                    data.put("my_review", response.getJSONObject("my_review"));
                                }

                                Utilities.renderReviewsView(ratingView, data, type, context);
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

            } else {
                Utilities.renderReviewsView(ratingView, data, type, context);
            }

        } catch (JSONException e) {
            Log.d("MyActivity", "ratingHelper() JSONException " + e);
        }
    }


    // Reached only through ratingHelper. Types "modal" and "details" use 16 dp stars and the
    // longer wording; any other type uses 10 dp stars and the short wording. The row is shown when
    // a non-zero rating is present, or always for "details"; otherwise the whole view is hidden.
    private static void renderReviewsView (View ratingView, JSONObject data, String type, Context context) {
        try {
            int font_size;
            boolean based;

            switch (type) {
                case "modal":
                case "details":
                    font_size = 16;
                    based = true;
                    break;

                default:
                    font_size = 10;
                    based = false;
                    break;
            }

            TableRow.LayoutParams star_params = new TableRow.LayoutParams(Utilities.dpToPx(SharedData.getContext(), font_size), Utilities.dpToPx(SharedData.getContext(), font_size));

            if ((!data.isNull("rating") && data.getInt("rating") != 0) || type.equals("details")) {
                // Missing rating or review count are written back into data as 0, so the caller's
                // object gains these keys.
                if (data.isNull("rating")) data.put("rating", 0);
                if (data.isNull("review_count")) data.put("review_count", 0);

                // "0.#" keeps at most one decimal with '.' as the separator regardless of locale:
                // 4.0 shows as "4" and 3.75 as "3.8" under the default half-even rounding.
                DecimalFormat df = new DecimalFormat("0.#");
                DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(symbols);


                final float rating = Float.parseFloat(data.getString("rating"));
                TableRow ratingStarRow = ratingView.findViewById(R.id.rating_value);

                ratingStarRow.removeAllViews();

                TextView ratingScoreText = ratingView.findViewById(R.id.rating_score);
                TextView ratingRateCountTxt = ratingView.findViewById(R.id.rating_rate_count_txt);

                String totalReviewsNum = totalReviewsText(data.getInt("review_count"), based);


                // A zero rating hides the numeric score, but five empty stars are still drawn
                // below.
                if (rating == 0) {
                    ratingScoreText.setVisibility(View.GONE);
                } else {
                    ratingScoreText.setVisibility(View.VISIBLE);
                    ratingScoreText.setText(df.format(Double.parseDouble( String.valueOf(rating)) ));
                }


                if (based) {
                    if (type.equals("details")) {
                        final boolean isMyReview = data.has("my_review");
                        final String leaveReviewMsg = (data.has("leave_text_string")) ? data.getString("leave_text_string") : SharedData.getContext().getResources().getString(R.string.leave_review);
                        // A zero rating shows an underlined call to action: the edit title when
                        // my_review is present, else leave_text_string or the default leave_review
                        // text. A non-zero rating places the bold count before review_based for
                        // the "kg" language code and after it for any other.
                        final String reviewToShow = rating == 0 ? "<b><u>" + (isMyReview ? SharedData.getContext().getResources().getString(R.string.review_edit_title) : leaveReviewMsg) + "</u></b>" : ((SharedData.language.equals("kg")) ? "<b><u>" + totalReviewsNum + "</u></b> " + SharedData.getContext().getResources().getString(R.string.review_based) : SharedData.getContext().getResources().getString(R.string.review_based) + " <b><u>" + totalReviewsNum + "</u></b>");
                        final Spanned text = Html.fromHtml(reviewToShow);

                        ratingRateCountTxt.setText(new SpannableStringBuilder(text));

                        // Falls back to entity type 1 when data has no "entity_type_id".
                        final int entityTypeId = (data.has("entity_type_id")) ? data.getInt("entity_type_id") :  1;

                        ratingView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent;

                                    // The rating tested here is the value captured at render time;
                                    // a later change to data's rating has no effect until the view
                                    // is rendered again.
                                    if ( rating == 0 ) {
                                        // Guests are sent to login; logged-in users go straight to
                                        // ReviewsAddActivity for this entity.
                                        if (!SharedData.isLoggedIn) {
                                            openLoginPage(context);

                                        } else {
                                            intent = new Intent(context, ReviewsAddActivity.class);
                                            intent.putExtra("entity_id", data.getInt("id"));
                                            intent.putExtra("entity_type_id", entityTypeId);
                                            context.startActivity(intent);
                                        }

                                    } else {
                                        // ReviewsActivity receives both ids as one JSON string
                                        // under "data" rather than as separate extras.
                                        intent = new Intent(context, ReviewsActivity.class);
                                        JSONObject sendData = new JSONObject();
                                        sendData.put("entity_id", data.getInt("id") );
                                        sendData.put("entity_type_id", entityTypeId);

                                        intent.putExtra("data" , sendData.toString());

                                        context.startActivity(intent);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        ratingRateCountTxt.setText(SharedData.getContext().getResources().getString(R.string.review_based) + " " + totalReviewsNum);
                    }

                } else {
                    ratingRateCountTxt.setText(totalReviewsNum);
                }

                // Star i is filled when i is at most Math.round(rating), which rounds halves up:
                // 3.5 fills four stars, 3.4 fills three. All five stars share one LayoutParams
                // object, so every star gets the same margins: 3 dp on the right, and a raw 5
                // pixels below only when the rating is zero.
                for (int i = 1; i <= 5; ++i) {
                    ImageView star = new ImageView(SharedData.getContext());
                    star_params.setMargins(0, 0, Utilities.dpToPx(SharedData.getContext(), 3), rating == 0 ? 5 : 0);

                    int star_image = (i <= Math.round(rating)) ? R.drawable.star_filled : R.drawable.star_empty;

                    star.setImageResource(star_image);
                    star.setLayoutParams(star_params);

                    ratingStarRow.addView(star);
                }

                ratingView.setVisibility(View.VISIBLE);
            } else {
                ratingView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            Log.d("MyActivity", "renderReviewsView() JSONException " + e);
        }
    }

    // Resolves which map provider string applies to a location: it starts from the first entry of
    // SharedData.activeMapProvider, is replaced by the matched region's non-null "map", then by
    // the matched town's non-null "map" when a town_id is given. Ids from params are parsed to int
    // and both sides are compared as strings, so region id 5 matches whether stored as 5 or "5".
    // Without a region_id in params, data.get("region_id") throws JSONException on the first
    // region, which reaches the caller; non-numeric ids make parseInt throw NumberFormatException.
    public static String getActiveMap(Map<String, LinkedHashMap<String, JSONObject>> mapData, JSONObject params) throws JSONException {
        JSONObject data = new JSONObject();

        if (params.has("region_id") && !params.isNull("region_id")) {
            data.put("region_id", Integer.parseInt(params.getString("region_id")));
        }

        if (params.has("town_id") && !params.isNull("town_id")) {
            data.put("town_id", Integer.parseInt(params.getString("town_id")));
        }

        if (params.has("district_id") && !params.isNull("district_id")) {
            data.put("district_id", Integer.parseInt(params.getString("district_id")));
        }

        if (params.has("micro_district_id") && !params.isNull("micro_district_id")) {
            data.put("micro_district_id", Integer.parseInt(params.getString("micro_district_id")));
        }

        // Regions are visited in the map's insertion order; the first region with a matching id
        // ends the scan, whether or not a town matched.
        JSONArray region = new JSONArray( mapData.get("region").values() );
        String map = (String) SharedData.activeMapProvider.get(0);

        for (int i = 0; i < region.length(); i++) {
            JSONObject regionObj = (JSONObject) region.get(i);

            if (String.valueOf(regionObj.get("id")).equals(String.valueOf(data.get("region_id")))) {

                if (!regionObj.isNull("map")) {
                    map = regionObj.getString("map");
                }

                if (regionObj.has("towns") && !regionObj.isNull("towns") && data.has("town_id")) {
                    JSONArray towns = (JSONArray) regionObj.get("towns");

                    for (int j = 0; j < towns.length(); j++) {
                        JSONObject townObj = (JSONObject) towns.get(j);

                        if (String.valueOf(townObj.get("id")).equals(String.valueOf(data.get("town_id")))) {
                            if (!townObj.isNull("map")) {
                                map = townObj.getString("map");
                            }
                            break;
                        }
                    }
                }

                break;
            }
        }

        return map;
    }

    // Reports the login state of this device: the ANDROID_ID setting as device_uid and status 1
    // when SharedData.isLoggedIn is set, else 0, sent through toggleUserStatus.
    public static void signInToggle (Context context, ContentResolver contentResolver) {
        String deviceId = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID);
        int status = (SharedData.isLoggedIn) ? 1 : 0;

        try {
            JSONObject obj = new JSONObject();
            obj.put("device_uid", deviceId);
            obj.put("status", status);

            toggleUserStatus(context, obj);
        } catch (JSONException e) {

        }
    }

    // Sends data as a JSON PATCH to /device; every callback is empty, so success and failure are
    // both silent to the caller.
    public static void toggleUserStatus(Context context, JSONObject data) {
        if ( data.length() < 0 ) {
            return;
        }

        ApiRestClient.patchJsonBody(context, "/device", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    public static ArrayList<Bitmap> convertUriToBitmap(Context context, ArrayList<Uri> imageUris, Intent data) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        for (Uri uri : imageUris) {
            uri = Uri.parse("file://" + uri);
            bitmaps.add(compressImage(context, uri));
        }

        return bitmaps;
    }

    // Target box for compressImage, 1200 wide by 900 high, a 4:3 ratio matching the 1.333333333f
    // comparisons below.
    private static final float maxImageHeight = 900.0f;
    private static final float maxImageWidth = 1200.0f;
    // Two decoding passes over one descriptor: the first reads only dimensions, the second decodes
    // pixels at the step from calculateInSampleSize, and the result is drawn onto an RGB_565
    // bitmap of the target size, then rotated by EXIF orientation. Returns null when the Uri
    // cannot be opened. Trace for a 3000x4000 portrait: ratio 0.75 is below 4:3, so height becomes
    // 900 and width 900/4000*3000 = 675; the step is 4, decoding 750x1000, which is then scaled by
    // 0.9 to 675x900.
    public static Bitmap compressImage(Context context, Uri imageUri) {

        Bitmap scaledBitmap = null;
        Bitmap bmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;

        AssetFileDescriptor fd = null;

        try {
            fd = context.getContentResolver().openAssetFileDescriptor(imageUri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fd != null) {
            bmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
        }

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

//      max height and width of the compressed image are 900x1200

        float imgRatio = (float) actualWidth / (float) actualHeight;

        int newWidth = actualWidth;
        int newHeight = actualHeight;

        // Images within 1200x900 keep their size. Otherwise a narrower-than-4:3 image is pinned to
        // height 900 and a wider one to width 1200, so 5000x2000 becomes 1200x480, and an exactly
        // 4:3 image becomes 1200x900.
        if (newHeight > maxImageHeight || newWidth > maxImageWidth) {
            newHeight = (int) maxImageHeight;
            newWidth =  (int) maxImageWidth;

            if (imgRatio < 1.333333333f) {
                newWidth = (int) ((maxImageHeight / actualHeight) * actualWidth);
            } else if (imgRatio > 1.333333333f) {
                newHeight = (int) ((maxImageWidth / actualWidth) * actualHeight);
            }
        }



//      setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];



        // Checked only after the options are prepared; with no descriptor there is nothing to
        // decode.
        if (fd == null) {
            return null;
        }

        try {
//          load the bitmap from its file descriptor
            bmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        } finally {
            try {
                // Closes the descriptor after the second decode whether or not decoding ran out of
                // memory.
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }


        // After the second decode, options.outWidth and outHeight hold the sampled size, so these
        // ratios scale the decoded bitmap, not the original, to the target.
        float ratioX = newWidth / (float) options.outWidth;
        float ratioY = newHeight / (float) options.outHeight;
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        // The canvas matrix scales about the target's center and the bitmap is drawn centered on
        // that point, so the scaled image fills the target.
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // The sampled bitmap is released once drawn; only scaledBitmap is kept.
        if (bmp != null) {
            bmp.recycle();
        }

//      check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            // EXIF is read from the Uri's path, which suits file Uris. Orientation values 6, 3 and
            // 8 map to 90, 180 and 270 degree turns and any other value leaves an identity matrix;
            // a 90 or 270 turn swaps the output's width and height. An IOException returns the
            // scaled bitmap unrotated.
            exif = new ExifInterface(imageUri.getPath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    // Starts from the smaller of the two rounded size ratios, then the while loop raises the step
    // until the area cap holds. Trace: 4000x3000 asked for 1200x900 gives round(3.33) = 3 for
    // both, and 12,000,000 / 9 ≈ 1,333,333 is under the 2,160,000 cap, so 3. Sizes already within
    // the request keep 1.
    public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight) {
//   height and width of the original image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        final float totalPixels = width * height;

//      keep the decoded pixel count at most twice the requested size
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    // Before VERSION_CODES.M this returns true without checking, and it also returns true for a
    // null context or null list. Otherwise it returns false as soon as one permission is not
    // granted, and true when all are.
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // Walks the message line by line in chunks of at most LOG_MAXLEN characters
    public static void log(String msg) {
        final int LOG_MAXLEN = 4000;
        int len = msg.length();


        for(int i=0;i<len;i++){
            int end = msg.indexOf(10,i); // getNextLineBreak
            if(end==-1){
                end = len;
            }
            // Each pass moves i forward by at most LOG_MAXLEN characters until it reaches the line
            // break at end; the outer loop's i++ then steps over that break. A message with no
            // break is walked as one segment ending at its length.
            do{
                int nextend = i + LOG_MAXLEN;
                i = Math.min(end, nextend);
            } while(i < end);
        }
    }

    // The lookbehind alternatives cover plain and percent-encoded forms of watch?v=, /videos/,
    // embed/, the short youtu.be form, /v/ and /e/; the id is whatever follows, up to the first
    // '#', '&', '?' or newline, so extra query parameters are dropped. The first match in the
    // string is used and no match returns null; a marker directly followed by a stop character
    // gives "".
    public static String extractVideoId (String url) {
        String vId = null;
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";

        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);

        if(matcher.find()){
            vId = matcher.group();
        }

        return vId;
    }

    // Empty input returns false; otherwise the whole string must be an optional http or https
    // scheme, an optional www prefix, "youtu" followed by "be", ".be" or nothing, an optional
    // ".com", then a slash and at least one more character. A null argument throws
    // NullPointerException at isEmpty().
    public static boolean isYoutubeUrl(String youTubeURl) {
        boolean success;

        if (youTubeURl.isEmpty()) {
            success = false;

        } else if (!youTubeURl.matches("^(http(s)?:\\/\\/)?((w){3}.)?youtu(be|.be)?(\\.com)?\\/.+")) {
            success = false;

        } else success = true;

        return success;
    }

    // Inserts val at pos by copying elements one slot to the right from the end down to pos,
    // mutating and returning the same array. Trace with [a, b, c] and pos 1: slot 3 gets c, slot 2
    // gets b, then slot 1 gets val, giving [a, val, b, c]. When pos is past the end the loop does
    // not run and org.json pads the gap with nulls.
    public static JSONArray addToJsonArrayPos (int pos, JSONObject val, JSONArray array) {
        try {
            for (int i = array.length() ; i>pos ; i--) {
                array.put(i, array.get(i-1));
            }
            array.put(pos, val);
        } catch (JSONException e) {

        }

        return array;
    }

    // The TypeToken carries the full LinkedHashMap<String, ItemObj> type to Gson;
    // convertStringToLinkedHashMap reads this text back.
    public static String convertLinkedHashMapToString (LinkedHashMap<String, ItemObj> data) {
        Type typeOfHashMap = new TypeToken<LinkedHashMap<String, ItemObj>>() { }.getType();

        Gson gson = new Gson();
        String gsonString = gson.toJson(data,typeOfHashMap);

        return gsonString;
    }

    // The TypeToken makes Gson build ItemObj values rather than generic maps, and the
    // LinkedHashMap type keeps the JSON key order. Null input gives null.
    public static LinkedHashMap<String, ItemObj> convertStringToLinkedHashMap (String str) {
        Type typeOfHashMap = new TypeToken<LinkedHashMap<String, ItemObj>>() { }.getType();

        Gson gson = new Gson();
        LinkedHashMap<String, ItemObj> data = gson.fromJson(str, typeOfHashMap);

        return data;
    }

    // Serializes MapBounds with Gson; convertStringToMapBounds is the inverse.
    public static String convertMapBoundsToString (MapBounds data) {
        Type typeOfObject = new TypeToken<MapBounds>() { }.getType();

        Gson gson = new Gson();
        String gsonString = gson.toJson(data, typeOfObject);

        return gsonString;
    }

    // Null or empty text gives null from Gson; malformed text makes Gson throw
    // JsonSyntaxException, which is not caught.
    public static MapBounds convertStringToMapBounds (String str) {
        Type typeOfHashMap = new TypeToken<MapBounds>() { }.getType();

        Gson gson = new Gson();
        MapBounds data = gson.fromJson(str, typeOfHashMap);

        return data;
    }

    // A match needs both the same int "id" and the same "name" text. A JSONException from either
    // object stops the scan with false, even if a later element would match.
    public static boolean isContainJsonObj (JSONObject obj, JSONArray source) {
        boolean res = false;

        try {
            for (int i = 0; i < source.length(); i++) {
                JSONObject sourceObj = source.getJSONObject(i);

                if (obj.getInt("id") == sourceObj.getInt("id") && obj.getString("name").equals(sourceObj.getString("name"))) {
                    res = true;
                    break;
                }
            }
        } catch (JSONException e) {

        }

        return res;
    }

    // Same matching rule as isContainJsonObj, returning the first matching index or -1.
    public static int getIndexInJsonArray(JSONObject obj, JSONArray source) {
        int position = -1;

        try {
            for (int i = 0; i < source.length(); i++) {
                JSONObject sourceObj = source.getJSONObject(i);

                if (obj.getInt("id") == sourceObj.getInt("id") && obj.getString("name").equals(sourceObj.getString("name"))) {
                    position = i;
                    break;
                }
            }
        } catch (JSONException e) {

        }

        return position;
    }

    // Matches on "name" alone, ignoring "id"; -1 when absent or when a JSONException stops the
    // scan.
    public static int getIndexInArrayList (JSONObject obj, ArrayList<JSONObject> source) {
        int position = -1;

        try {
            for (int i = 0; i < source.size(); i++) {
                JSONObject sourceObj = source.get(i);

                if (obj.getString("name").equals(sourceObj.getString("name"))) {
                    position = i;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return position;
    }

    // Builds a new map with the same keys in the same order, each value replaced by the result of
    // ItemObj.clone(). A null value throws NullPointerException.
    public static LinkedHashMap<String, ItemObj> cloneItems (LinkedHashMap<String, ItemObj> items) {
        LinkedHashMap<String, ItemObj> new_list = new LinkedHashMap<>();

        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj value = entry.getValue();
            new_list.put(entry.getKey(), value.clone() );
        }

        return new_list;
    }

    // Finds a row's position in a flattened list where each parent with a non-empty child array
    // takes one row followed by one row per child, and parents without children add no rows.
    // groupKey picks the level: equal to mainGroupKey matches parents, equal to childGroupKey
    // matches children, both by int "id". Trace with A(a1, a2) and B(b1): A is 0, a1 1, a2 2, B 3,
    // b1 4. Returns -1 when nothing matches or a JSONException stops the walk.
    public static int getIndexFromTwoLevelList (JSONArray source, String mainGroupKey, String childGroupKey, String groupKey, int idKey) {
        int position = -1;

        try {
            int subPosition = 0;

            for (int i = 0; i < source.length(); i++) {
                JSONObject sourceItem = (JSONObject) source.get(i);
                JSONArray subList;

                if (groupKey.equals(mainGroupKey) && idKey == sourceItem.getInt("id")) {
                    position = subPosition;
                    break;
                }

                if (sourceItem.has(childGroupKey) && sourceItem.getJSONArray(childGroupKey).length() > 0) {
                    subList = sourceItem.getJSONArray(childGroupKey);
                    subPosition++;

                    for (int j = 0; j < subList.length(); j++) {
                        JSONObject subItem = (JSONObject) subList.get(j);

                        if (groupKey.equals(childGroupKey) && idKey == subItem.getInt("id")) {
                            return subPosition;
                        }

                        subPosition++;
                    }
                }
            }

        } catch (JSONException e) {

        }

        return position;
    }

    // Counts entries before the first ItemObj whose key equals key, so when none match it returns
    // the map's size. A null ItemObj.key throws NullPointerException.
    public static int getPositionFromHashMapByKey (LinkedHashMap<String, ItemObj> items, String key) {
        int position = 0;

        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj itemObj = entry.getValue();

            if (itemObj.key.equals(key)) {
                break;
            }

            position++;
        }

        return position;
    }

    // Tries the store app through the market scheme first; when no activity handles it, falls back
    // to the store's web page.
    public static void openPlayGoogle(Context context){
        final String appPackageName = context.getPackageName();

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

        }
    }

    // Builds the market-scheme details link text for this app's package.
    public static String getPlayGoogleLink (Context context) {
        String link;
        final String appPackageName = context.getPackageName();

        try {
            link = Uri.parse("market://details?id=" + appPackageName).toString();
        } catch (android.content.ActivityNotFoundException anfe) {
            link = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName).toString();
        }

        return link;
    }

    // getIdentifier returns 0 for an unknown name, and getString(0) then throws
    // Resources.NotFoundException, which is not caught.
    public static String getStringByIdName (Context context, String id) {
        int resId = context.getResources().getIdentifier(id, "string", context.getPackageName());
        return context.getResources().getString(resId);
    }

    // NEW_TASK with CLEAR_TASK discards the current task's activities and starts the launcher
    // activity in a fresh task.
    public static void restartApp(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // Masks uiMode to its night bits, so both "no" and "undefined" night settings give false.
    public static boolean isNightMode () {
        return ( SharedData.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES;
    }

    // Does nothing for this app's own package. A package without a launch intent is treated as
    // missing and sends the user to its store page, market scheme first with the web page as
    // fallback.
    public static void openApp(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) {
            return;
        }

        PackageManager manager = context.getPackageManager();

        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);

            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }

            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);

        } catch (PackageManager.NameNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));

            } catch (android.content.ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));

            }
        }
    }

    // CLEAR_TOP finishes any activities above an existing LoginActivity in the task rather than
    // stacking another copy on top of them.
    public static void openLoginPage (Context context) {
        Intent intentTo = new Intent(context, LoginActivity.class);
        intentTo.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentTo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intentTo);
    }

    // entry_message is added only for a non-empty source; a null source throws
    // NullPointerException at isEmpty().
    public static void openLoginPage (Context context, String source) {
        Intent intentTo = new Intent(context, LoginActivity.class);

        if (!source.isEmpty()) {
            intentTo.putExtra("entry_message", source);
        }

        intentTo.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentTo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intentTo);
    }

    // Same flags as openLoginPage, started for result with request code 1 so the calling
    // activity's onActivityResult sees the outcome.
    public static void openLoginPageForResult (Activity activity, String source) {
        Intent intentTo = new Intent(activity, LoginActivity.class);

        if (!source.isEmpty()) {
            intentTo.putExtra("entry_message", source);
        }

        intentTo.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentTo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivityForResult(intentTo, 1);
    }

    // Ids below 1 are ignored, so 0 or a negative id opens nothing.
    public static void openDealerPage (Context context, int id) {

        if (id < 1) {
            return;
        }

        Intent intentTo = new Intent(context, CompanyDetailActivity.class);
        intentTo.putExtra("dealer_id", id);
        context.startActivity(intentTo);
    }

    public static void openUserSellerPage (Context context, String user_hash) {
        Intent intentTo = new Intent(context, AdsSellerActivity.class);
        intentTo.putExtra("user_hash", user_hash);
        context.startActivity(intentTo);
    }

    // The clip label is the fixed word "text"; the confirmation goes through showToastMsg and
    // replaces any toast still showing.
    public static void copyToClipboard (Activity activity, String text, String msg) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);

        Utilities.showToastMsg(activity, msg);
    }

    // Opens the system chooser with the URL as plain text and the app name as subject, then logs
    // share_action with content type "ad" and the URL as item id. The event is logged once the
    // chooser starts, whether or not a share is completed.
    public static void share (String share_url, Context context, FirebaseAnalytics firebaseAnalytics) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) );
        share.putExtra(Intent.EXTRA_TEXT, share_url);
        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_with)));

        Bundle firebase_params = new Bundle();
        firebase_params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        firebase_params.putString(FirebaseAnalytics.Param.ITEM_ID, share_url);
        firebaseAnalytics.logEvent("share_action", firebase_params);
    }

    // FLAG_ACTIVITY_NEW_TASK lets this start a viewer from a non-Activity context such as the
    // application context.
    public static void openURL (Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    // Capitalizes every underscore-separated part and joins them, so the first letter is
    // capitalized too: "price_from" becomes "PriceFrom" and "AB_cd" becomes "AbCd". An empty part,
    // from a leading or doubled underscore or from empty input, makes toProperCase throw
    // StringIndexOutOfBoundsException.
    public static String toCamelCase (String str) {
        String[] parts = str.split("_");
        String camelCaseString = "";

        for (String part : parts){
            camelCaseString = camelCaseString + toProperCase(part);
        }

        return camelCaseString;
    }

    // Upper-cases the first character and lower-cases the rest, using the default locale for both.
    public static String toProperCase (String str) {
        return str.substring(0, 1).toUpperCase() +
                str.substring(1).toLowerCase();
    }

    // isBack carries the caller's isMenu flag to the destination screen; the builders, companies
    // and magazine openers pass it the same way.
    public static void openBuildingsPage(Context context, boolean isMenu) {
        Intent intentTo = new Intent(context, BuildingsActivity.class);
        intentTo.putExtra("isBack", isMenu);

        context.startActivity(intentTo);
    }

    public static void openBuildersPage(Context context, boolean isMenu) {
        Intent intentTo = new Intent(context, BuildersActivity.class);
        intentTo.putExtra("isBack", isMenu);

        context.startActivity(intentTo);
    }

    public static void openCompaniesPage(Context context, boolean isMenu) {
        Intent intentTo = new Intent(context, CompaniesActivity.class);
        intentTo.putExtra("isBack", isMenu);

        context.startActivity(intentTo);
    }

    // "id" and "slug" are optional, but "name" and "endpoint" are required: if either is missing
    // the JSONException is swallowed and no screen opens.
    public static void openBuildersDetailPage(Context context, JSONObject object) {
        try {
            Intent intentTo = new Intent(context, BuildingDetailActivity.class);

            if (object.has("id")) intentTo.putExtra("id", object.getInt("id"));
            if (object.has("slug")) intentTo.putExtra("slug", object.getString("slug"));
            intentTo.putExtra("name", object.getString("name"));
            intentTo.putExtra("endpoint", object.getString("endpoint"));

            context.startActivity(intentTo);
        } catch (JSONException e) {

        }
    }

    public static void openMagazinePage (Context context, boolean isMenu) {
        Intent intentTo = new Intent(context, MagazineActivity.class);
        intentTo.putExtra("isBack", isMenu);

        context.startActivity(intentTo);
    }

    // Each category must hold a "name" object with "id" and "slug"; the slug of the last category
    // whose id text equals the article's "category" is used, and "" when none match. A
    // JSONException anywhere, including from one malformed category, means nothing opens.
    public static void openArticleWebviewPage (Context context, JSONObject object, JSONArray categories) {
        try {
            Intent intent = new Intent(context, MagazineArticleActivity.class);

            String cat_slug = "";

            if (categories.length() != 0) {
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject cat_data = categories.getJSONObject(i).getJSONObject("name");

                    if (cat_data.getString("id").equals(object.getString("category"))) {
                        cat_slug = cat_data.getString("slug");
                    }
                }
            }

            intent.putExtra("slug", object.getString("slug"));
            intent.putExtra("title", object.getString("title"));
            intent.putExtra("type", cat_slug);

            context.startActivity(intent);
        } catch (JSONException e) {

        }
    }

    // Groups digits with the default locale's separator, then turns commas into spaces: 1234567
    // becomes "1 234 567" where the locale groups with commas, while locales grouping with another
    // character keep it.
    public static String formatToThousands (long number) {
        return String.format("%,d", number).replace(',', ' ');
    }

    // Order matters: commas become " >" first, brackets are dropped, and only then do question
    // marks become commas, so "?" stands for a literal comma in the input. "[A,B?C]" becomes "A
    // >B,C".
    public static String getBreadcrumbFull (String breadcrumb_full) {
        return breadcrumb_full.replace(",", " >").replace("[", "").replace("]", "").replace("?", ",");
    }

    public static void openAdsPage(Context context) {
        Intent intentTo = new Intent(context, ForAdvertisersActivity.class);
        context.startActivity(intentTo);
    }

    // True when the text parses as a JSON object or, failing that, as a JSON array.
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    // True only for a JSON object; array text gives false.
    public static boolean isJsonObj (String test) {
        try {
            new JSONObject(test);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static String getDateFromDaysAgo (int daysAgo) {
        // The long cast makes the product 64-bit: 30 days is 2,592,000,000 ms, past the int
        // maximum of 2,147,483,647. The date is formatted in the default time zone, and a negative
        // daysAgo gives a future date.
        Date date = new Date(System.currentTimeMillis() - daysAgo * (long) DAY_MILLIS );
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = format.format(date);

        return currentDate;
    }

    // The image is looked up by the name product_promo_ followed by promoImageCount; an unknown
    // name gives id 0, and getDrawable then throws Resources.NotFoundException, which the
    // JSONException handler does not catch. The description is HTML, and the LinkMovementMethod
    // set later replaces the scrolling one so its links respond to taps.
    public static void showProductPromoDialog(Activity activity, JSONObject object, int promoImageCount, int promoAmount) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_product_promo, null);

            TextView titleTxt = dialogView.findViewById(R.id.title_txt);
            titleTxt.setText(object.getString("name"));

            ImageView promoImg = dialogView.findViewById(R.id.promo_img);
            promoImg.setVisibility(View.VISIBLE);
            promoImg.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier("product_promo_"+ promoImageCount, "drawable", activity.getPackageName())));
            TextView descTxt = dialogView.findViewById(R.id.desc_txt);
            descTxt.setMovementMethod(new ScrollingMovementMethod());
            Spanned desc = Html.fromHtml(object.getString("htmlDescription"));

            descTxt.setMovementMethod(LinkMovementMethod.getInstance());
            descTxt.setText(desc);

            // The repeat-count block is made visible and filled only for a non-zero promoAmount.
            if (promoAmount != 0) {
                LinearLayout xTimesLayout = dialogView.findViewById(R.id.xTimes_lt);
                xTimesLayout.setVisibility(View.VISIBLE);

                TextView timesAmoutTxt = xTimesLayout.findViewById(R.id.times_amount_txt);
                timesAmoutTxt.setText(String.valueOf(promoAmount));

                TextView timesDescTxt = xTimesLayout.findViewById(R.id.times_desc_txt);
                timesDescTxt.setText(activity.getResources().getString(R.string.increase_views_x_times, promoAmount));
            }

            dialogBuilder.setView(dialogView);

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (JSONException e) {

        }
    }

    // Treats NameNotFoundException as not installed; any successful lookup counts as installed.
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    // lastActivity is in seconds. 0 gives "", under 300 the online text, then whole minutes, hours
    // or days by integer division (3599 gives 59 minutes, 7199 gives 1 hour), 3 to 7 days the
    // several-days text, and 7 days or more "". A negative value falls under 300 and reads as
    // online.
    public static String getLastActivityText (Context activity, int lastActivity) {
        String text = "";

        if (lastActivity == 0) {
            return "";

        } else if (lastActivity < 60 * 5) {
            text = activity.getResources().getString(R.string.online);

        } else if (lastActivity >= 60 * 5 && lastActivity < 60 * 60) {
            text = activity.getResources().getQuantityString(R.plurals.min_ago, (int) Math.ceil(lastActivity / 60), (int) Math.ceil(lastActivity / 60));

        } else if (lastActivity >= 60 * 60 && lastActivity < 60 * 60 * 24 ) {
            text = activity.getResources().getQuantityString(R.plurals.hours_ago, (int) Math.ceil(lastActivity / 3600), (int) Math.ceil(lastActivity / 3600));

        } else if (lastActivity >= 60 * 60 * 24 && lastActivity < 60 * 60 * 24 * 3) {
            text = activity.getResources().getQuantityString(R.plurals.days_ago, (int) Math.ceil(lastActivity / (60 * 60 * 24)), (int) Math.ceil(lastActivity / (60 * 60 * 24)));

        } else if (lastActivity >= 60 * 60 * 24 * 3 && lastActivity < 60 * 60 * 24 * 7) {
            text = activity.getResources().getString(R.string.several_days_ago);

        }

        return text;
    }

    // Also in seconds, with no empty case for zero: under 120 gives the one-minute text, then
    // whole minutes, hours or days by integer division (7199 gives 1 hour), and 3 days or more the
    // several-days text. Negative values read as one minute.
    public static String getReplyTimeText (Context activity, int replyTimeValue) {
        String text;

        if (replyTimeValue < 60*2) {
            text = activity.getResources().getString(R.string.for_one_min);

        } else if (replyTimeValue >= 60*2 && replyTimeValue < 60*60) {
            text = activity.getResources().getQuantityString(R.plurals.for_min, (int) Math.ceil(replyTimeValue / 60), (int) Math.ceil(replyTimeValue / 60));

        } else if (replyTimeValue >= 60*60 && replyTimeValue < 60*60*24) {
            text = activity.getResources().getQuantityString(R.plurals.for_hours, (int) Math.ceil(replyTimeValue / 3600), (int) Math.ceil(replyTimeValue / 3600));

        } else if (replyTimeValue >= 60*60*24 && replyTimeValue < 60*60*24*3) {
            text = activity.getResources().getQuantityString(R.plurals.for_days, (int) Math.ceil(replyTimeValue / (60*60*24)), (int) Math.ceil(replyTimeValue / (60*60*24)));

        } else if (replyTimeValue >= 60*60*24*3) {
            text = activity.getResources().getString(R.string.for_several_days_ago);

        } else {
            text = "";
        }

        return text;
    }

    // Strips spaces, parses a double and re-formats with US number rules but a space for grouping:
    // "1 500 000" stays "1 500 000" and "2500.5" becomes "2 500.5", with NumberFormat's default of
    // up to three fraction digits. Non-numeric text throws NumberFormatException.
    public static String roundToThousand (String priceStr) {
        if (priceStr.contains(" ")) {
            priceStr = priceStr.replaceAll(" ", "");
        }

        double priceDouble = Double.parseDouble(priceStr);
        DecimalFormat df = ( DecimalFormat ) NumberFormat.getInstance( Locale.US );

        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        df.setDecimalFormatSymbols( dfs );

        return df.format(priceDouble);
    }

    // False for guests without reading the object; otherwise true only when myObject has a
    // "dealer" whose int "id" equals dealer_id. A JSONException counts as false.
    public static boolean isDealerOwner(int dealer_id, JSONObject myObject) {
        boolean isDealerOwner = false;

        if (SharedData.isLoggedIn) {
            try {
                if (myObject.has("dealer") && dealer_id == myObject.getJSONObject("dealer").getInt("id")) {
                    isDealerOwner = true;
                }

            } catch (JSONException ignored) {

            }
        }

        return isDealerOwner;
    }

    // Null and an empty JSONArray are invalid; any other object, including an empty JSONObject or
    // a string, counts as valid.
    public static boolean isValidSavedSearchObj (Object checkObj) {
        boolean valid = true;

        if (checkObj == null) {
            valid = false;

        } else if (checkObj instanceof JSONArray) {
            JSONArray jArray = (JSONArray) checkObj;
            if (jArray.length() < 1) valid = false;
        }

        return valid;
    }

    // Plain substring check; an empty string in items matches every input.
    public static boolean stringContainsItemFromList(String inputStr, String[] items) {
        for (String item : items) {
            if (inputStr.contains(item)) {
                return true;
            }
        }
        return false;
    }

    // Needs both "key" and "order" to match; like getPositionIndex, 0 is returned both for a
    // first-element match and for no match.
    public static int findIndexForSortArray(JSONArray array, String key, String order)
    {
        int index = 0;
        try {
            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject obj = (JSONObject) array.get(i);

                if (obj.getString("key").equals(key) && obj.getString("order").equals(order)) {
                    index = i;
                    break;
                }
            }

        } catch (JSONException e) {

        }

        return index;
    }

    // Resolves the theme's actionBarSize attribute to pixels with this activity's display metrics;
    // 0 when the theme does not define it.
    public static int getToolbarHeight (Activity activity) {
        int actionBarHeight = 0;

        final TypedValue value = new TypedValue();

        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    // Reads the user object and cached products from the application's SharedData, builds the pay
    // dialog and wires its three buttons; a JSONException before show() is logged and no dialog
    // appears. Balance is the rounded float value of "balance", so "149.6" gives 150. Result
    // launches go through fragment when one is given, so that fragment receives request code 1;
    // otherwise through the activity.
    public static void showPayDialog (Fragment fragment, Activity activity, String slug) {
        try {
            SharedData appState = ((SharedData) activity.getApplication());
            JSONObject myObject = appState.getUserObject();
            int balance = Math.round(Float.parseFloat(myObject.getString("balance")));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_pay_ad, null);
            dialogBuilder.setView(dialogView);

            AlertDialog alertDialog = dialogBuilder.create();


            LinkedHashMap<String, JSONObject> productMap = appState.getMapData("products");
            // The product under key 30 supplies the default price from "amount"; with exactly one
            // plan, a user whose dealer status is 1 pays the plan's dealer_price instead when it
            // has one.
            JSONObject productObj = productMap.get( String.valueOf(30) );
            int priceOption = productObj.getInt("amount");

            if (productObj.has("plans") && productObj.getJSONArray("plans").length() == 1) {
                JSONObject planObj = productObj.getJSONArray("plans").getJSONObject(0);

                if (myObject != null) {
                    if (myObject.has("dealer") && myObject.getJSONObject("dealer").getInt("status") == 1 &&  planObj.has("dealer_price")) {
                        priceOption = planObj.getInt("dealer_price");
                    }
                }
            }

            final int payPrice = priceOption;

            String priceAmountTxt = activity.getResources().getString(R.string.price_som, priceOption);


            TextView alertMsgTxt = dialogView.findViewById(R.id.you_exceeded_free_limit_ads_txt);
            String alertMsg = "";

            // The limit message uses the same dealer status test: status 1 reads the dealer limit
            // for the dealer's plan_id from ad_limits, any other user the general ad_limit.
            if (myObject.has("dealer") && myObject.getJSONObject("dealer").getInt("status") == 1) {
                String planId = myObject.getJSONObject("dealer").getString("plan_id");
                JSONObject dealerAdLimit = appState.getDataFromHashMap("ad_limits").getJSONObject("dealer_ad_limit");
                int dealerAdCount = dealerAdLimit.getInt(planId);

                alertMsg = activity.getResources().getString(R.string.you_exceeded_dealer_limit_ads, dealerAdCount);

            } else {
                int userAdCount = appState.getDataFromHashMap("ad_limits").getInt("ad_limit");
                alertMsg = activity.getResources().getString(R.string.you_exceeded_free_limit_ads, userAdCount);
            }

            alertMsgTxt.setText(alertMsg);

            // action btns
            RelativeLayout payAdBtn = dialogView.findViewById(R.id.pay_ad_btn);
            payAdBtn.setOnClickListener((View v) -> {
                // A price above the rounded balance only shows a toast and leaves the dialog open;
                // otherwise BuyProductActivity gets the ad slug, doPay true, the full product JSON
                // and an empty date_until, and the dialog closes.
                if (payPrice > balance) {
                    showToastMsg(activity, activity.getString(R.string.not_sufficient_funds));

                } else {
                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", slug);
                    intent.putExtra("doPay", true);
                    intent.putExtra("product", productObj.toString());
                    intent.putExtra("date_until", "");

                    if (fragment != null) fragment.startActivityForResult(intent, 1);
                    else activity.startActivityForResult(intent, 1);

                    alertDialog.dismiss();
                }
            });


            TextView fromPriceTxt = dialogView.findViewById(R.id.from_som_txt);
            fromPriceTxt.setText(priceAmountTxt);


            TextView connectBusAccTxt = dialogView.findViewById(R.id.connect_business_account_txt);
            // Any dealer object, whatever its status, switches the label to the prolong wording.
            connectBusAccTxt.setText( (myObject.has("dealer")) ? activity.getResources().getString(R.string.prolong_business_account) : activity.getResources().getString(R.string.connect_business_account));

            // X som month
            JSONObject productObj2 = productMap.get( String.valueOf(5) );
            // The monthly "from" price is the first plan's price of the product under key 5.
            JSONArray productPlans = productObj2.getJSONArray("plans");
            JSONObject productPlan = productPlans.getJSONObject(0);
            int priceSom = productPlan.getInt("price");
            String priceSomTxt = activity.getResources().getString(R.string.from_x_som_month, priceSom);
            TextView fromXSomMonthTxt = dialogView.findViewById(R.id.from_x_som_month_txt);
            fromXSomMonthTxt.setText(priceSomTxt);


            String balance_msg = activity.getResources().getString(R.string.your_balance, balance );
            TextView your_balance_txt = dialogView.findViewById(R.id.your_balance_txt);
            your_balance_txt.setText(Html.fromHtml(balance_msg) );

            // buy dealer acc btn
            RelativeLayout buyDealerAccountBtn = dialogView.findViewById(R.id.buy_dealer_account_btn);

            // Users who already have a dealer get its id, plan_id and name passed along; a
            // JSONException there leaves the intent with whatever extras were set before it, and
            // the screen still starts.
            buyDealerAccountBtn.setOnClickListener((View v) -> {
                Intent intent = new Intent(activity, CreateCompanyActivity.class);

                if (myObject.has("dealer")) {
                    try {
                        JSONObject dealer_obj = myObject.getJSONObject("dealer");

                        intent.putExtra("dealer_id", dealer_obj.getInt("id"));
                        intent.putExtra("plan_id", dealer_obj.getInt("plan_id") );
                        intent.putExtra("name", dealer_obj.getString("name") );

                    } catch (JSONException e) {

                    }
                }

                if (fragment != null) fragment.startActivityForResult(intent, 1);
                else activity.startActivityForResult(intent, 1);
                alertDialog.dismiss();
            });

            TextView fill_balance_btn = dialogView.findViewById(R.id.fill_balance_btn);

            // Passes the rounded balance to the balance screen.
            fill_balance_btn.setOnClickListener((View v) -> {
                Intent intent = new Intent(activity, UserBalanceActivity.class);
                intent.putExtra("balance", balance);

                if (fragment != null) fragment.startActivityForResult(intent, 1);
                else activity.startActivityForResult(intent, 1);

                alertDialog.dismiss();
            });

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

        } catch (JSONException e) {
            Log.d("MyActivity", "showPayDialog() JSONException e = " + e);
        }
    }

    // Maps status ids 1 and 3 to 7 to their status strings; 2 and any other id give "".
    public static String getAdStatusNameById (Context context, int id) {
        String name = "";
        switch(id) {
            case 1:
                name = (context.getResources().getString(R.string.status_ad_active));
                break;

            case 3:
                name = (context.getResources().getString(R.string.status_ad_refused));
                break;

            case 4:
                name = (context.getResources().getString(R.string.status_ad_unpaid));
                break;

            case 5:
                name = (context.getResources().getString(R.string.status_ad_inactive));
                break;

            case 6:
                name = (context.getResources().getString(R.string.status_ad_inreview));
                break;

            case 7:
                name = (context.getResources().getString(R.string.status_ad_blocked));
                break;
        }
        return name;
    }

    // Builds a raw LinkedHashMap whose values are text fragments of the form "key":value for each
    // top-level key, meant to be reassembled by convertHashMapToStr. Values use their toString
    // form, so numbers, booleans and nested objects or arrays appear as JSON text while a string
    // value is inserted as its raw characters. Invalid JSON gives an empty map. Trace:
    // {"a":1,"b":[2]} maps a to "a":1 and b to "b":[2].
    public static LinkedHashMap convertJsonStrToHashMap (String jString) {
        LinkedHashMap map = new LinkedHashMap();

        try {
            JSONObject jObject = new JSONObject(jString);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ) {
                String key = (String)keys.next();
                map.put(key, "\"" + key + "\"" + ":" + jObject.get(key) );
            }

        } catch (JSONException e) {

        }

        return map;
    }

    // Joins the values in map order between braces and cuts the final comma, so the fragments
    // above give {"a":1,"b":[2]}. An empty map gives "" rather than "{}".
    public static String convertHashMapToStr (LinkedHashMap<String, String> map) {
        String result = "";

        if (map.size() > 0) {
            Iterator it = map.entrySet().iterator();

            result = "{";

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                result = result + String.valueOf(pair.getValue() );
                result = result + ",";
            }

            result = result.substring(0, result.length() - 1);
            result = result + "}";
        }

        return result;
    }

    // The title is plain text while the description is HTML with tappable links.
    public static void showCompanyVerifyDialog (Activity activity, String title, String desc) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_company_verify, null);


        TextView titleTxt = dialogView.findViewById(R.id.title_txt);
        titleTxt.setText(title);

        TextView descTxt = dialogView.findViewById(R.id.desc_txt);
        Spanned text = Html.fromHtml(desc);
        descTxt.setMovementMethod(LinkMovementMethod.getInstance());
        descTxt.setText(text);


        dialogBuilder.setView(dialogView);


        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    // Adds one row per entry in the banner's "clients" with name, info and an image loaded by Ion,
    // using no_image as placeholder and on error; tapping a row runs openCreditLeadCalcPage with
    // the banner's cta. A JSONException stops adding rows, but the dialog still opens with the
    // rows built so far, possibly none, and lead_all_clients_click is logged with adSource either
    // way.
    public static void showCreditLeadDialog (Context context, JSONObject banner, String adSource) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_lead_promo, null);
        LinearLayout wrap_lt = dialogView.findViewById(R.id.wrap_lt);

        try {
            JSONArray contacts = banner.getJSONArray("clients");
            final String cta = banner.getString("cta");

            for (int i=0 ; i < contacts.length() ; i++) {
                final JSONObject obj = contacts.getJSONObject(i);

                View view = inflater.inflate(R.layout.row_type_lead, null, true);

                TextView name = view.findViewById(R.id.title_txt);
                TextView info = view.findViewById(R.id.subtitle_txt);
                ImageView img = view.findViewById(R.id.thumbnail_img);

                name.setText(obj.getString("name"));
                info.setText(obj.getString("info"));

                Ion.with(img)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .load(obj.getString("image_url") );

                view.setOnClickListener((View v) -> {
                    openCreditLeadCalcPage(context, obj, cta, adSource);
                });

                wrap_lt.addView(view);
            }

        } catch (JSONException e) {

        }

        dialogBuilder.setView(dialogView);


        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        Bundle firebaseLoggerParams = new Bundle();
        firebaseLoggerParams.putString("ad_source", adSource);
        SharedData.getFirebaseAnalytics().logEvent("lead_all_clients_click", firebaseLoggerParams);
    }

    // A true "calculator" flag opens CreditActivity with adSource as slug, the client id, and cta
    // as title; otherwise the client's url opens through openURL. lead_client_click is logged
    // after navigation, so a missing "campaign" skips the event but not the navigation.
    public static void openCreditLeadCalcPage (Context context, JSONObject obj, String cta, String adSource) {
        try {
            if (obj.has("calculator") && obj.getBoolean("calculator")) {
                Intent intent = new Intent(context, CreditActivity.class);

                intent.putExtra("slug", adSource);
                intent.putExtra("id", obj.getInt("id"));
                intent.putExtra("title", cta);
                context.startActivity(intent);

            } else {
                String url = obj.getString("url");
                openURL(context, url); // open Third Party Page
            }

            Bundle firebaseLoggerParams = new Bundle();
            firebaseLoggerParams.putString("ad_source", adSource);
            firebaseLoggerParams.putString("campaign", obj.getString("campaign"));

            SharedData.getFirebaseAnalytics().logEvent("lead_client_click", firebaseLoggerParams);

        } catch (JSONException e) {

        }
    }

    // Cancelable dialog whose single button, labeled with the upper-cased fill_balance text, opens
    // UserBalanceActivity without extras; exceptions from show() are swallowed as in showDialog.
    public static void showFillBalanceDialog (final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.fill_balance).toUpperCase(),
                        (DialogInterface dialog, int id) -> {
                            startActivity(context, UserBalanceActivity.class);
                        });

        final AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch (Exception e) {

        }
    }

    // Plain explicit-intent launch with no extras or flags.
    public static void startActivity (Context context, Class<?> dest) {
        Intent intent = new Intent(context, dest);
        context.startActivity(intent);
    }

    // Asks for a viewer of the application/pdf type with NO_HISTORY so it is not kept in the back
    // stack; if that throws for any reason, such as no PDF viewer, the URL is opened with a
    // generic view intent, whose own failure is not caught.
    public static void showPDF (Activity activity, String url) {
        try {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setDataAndType(Uri.parse(url), "application/pdf");
            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            activity.startActivity(urlIntent);

        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    // Returns the fixed id paired with each region id 1 to 7, and 0 for any other id.
    public static int getCapitalIdByRegionId (int id) {
        int capital = 0;

        switch (id) {
            case 1:
                capital = 2;
                break;
            case 2:
                capital = 11;
                break;
            case 3:
                capital = 18;
                break;
            case 4:
                capital = 23;
                break;
            case 5:
                capital = 27;
                break;
            case 6:
                capital = 36;
                break;
            case 7:
                capital = 44;
                break;
        }

        return capital;
    }
}
