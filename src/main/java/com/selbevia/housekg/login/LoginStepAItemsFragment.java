/*
 * Shows one login page that collects either an email or a phone number, depending on the type put
 * in its arguments by createItemsFragment, and asks the server whether that login is known.
 * onCreate reads the arguments, onViewCreated finds the views and fills the country-code spinner
 * from the application's shared country data, and setMode hides the input that does not apply. On
 * tap, submit builds the request, shows a progress dialog and posts it; a success reply passes the
 * mode, the login and a status flag to the host activity through OnFragmentInteractionListener,
 * while other replies show a dialog. The progress dialog is hidden on each response path and
 * dismissed when the view is destroyed.
 */
package com.selbevia.housekg.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.CustomSpinnerAdapter;
import com.selbevia.housekg.helpers.PhoneTextFormatter;
import com.selbevia.housekg.models.CountryCodeItem;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStepAItemsFragment extends Fragment
    {
    private static final String  TYPE_KEY      = "type";
    private static final String  ENTRY_MESSAGE = "entry_message";

    /**
     * Replaced in onCreate, where the Bundle default is "phone", so this initial value only
     * matters before onCreate runs.
     */
    private String mode = "email";
    private TextView             login_lb;
    private TextView             desc_txt;
    private EditText             email_txt;
    private EditText             phone_txt;
    private LinearLayout         phoneinput_layout;
    private Activity                   activity;
    private CustomProgressDialog       progressDialog;
    private OnFragmentInteractionListener listener;
    private SharedData                    app;
    private Spinner               phonecode_sp;
    private JSONArray             countriesArray;
    private PhoneTextFormatter    phoneTextFormatter;
    private String                entry_message = "";

    public LoginStepAItemsFragment ()
        {
        }

    /**
     * Implemented by the host activity; status is true only when the server reports status 1 for
     * the login.
     */
    public interface OnFragmentInteractionListener
        {
        void goToLoginStepB (String mode, String login, boolean status);
        }

    @Override
    public void onAttach (Context context)
        {
        super.onAttach(context);

        // A host that does not implement the listener fails at attach time rather than later when
        // a reply arrives.
        if (context instanceof OnFragmentInteractionListener)
            {
            listener = (OnFragmentInteractionListener) context;
            }
        else
            {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
            }
        }

    @Override
    public void onDetach ()
        {
        super.onDetach();
        // Cleared so that a network reply arriving after detach skips navigation, since the
        // success handler checks for null.
        listener = null;
        }

    @Override
    public void onDestroyView ()
        {
        super.onDestroyView();
        // The dialog is created in onViewCreated, so it is null if the view was never created;
        // dismissing it here keeps it from outliving the view.
        if (progressDialog != null)
            {
            progressDialog.dismiss();
            }
        }

    /**
     * The type and entry message go into the arguments Bundle so they survive recreation, unlike
     * constructor fields.
     */
    public static LoginStepAItemsFragment createItemsFragment (String type, String entry_message)
        {
        LoginStepAItemsFragment fragment = new LoginStepAItemsFragment();
        Bundle args = new Bundle();
        args.putString(TYPE_KEY, type);
        args.putString(ENTRY_MESSAGE, entry_message);
        fragment.setArguments(args);
        return fragment;
        }

    @Override
    public void onCreate (Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        // Assumes the application object is a SharedData.
        app = (SharedData) getActivity().getApplication();
        // Expects arguments as set by createItemsFragment; a null entry message stored there still
        // reads back as "" because Bundle.getString returns the default for null values.
        Bundle args = getArguments();
        mode  = args.getString(TYPE_KEY, "phone");
        entry_message = args.getString(ENTRY_MESSAGE, "");
        }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        return inflater.inflate(R.layout.fragment_login_email, container, false);
        }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();

        // Only the phone page of the pager receives a non-empty message, so the toast appears
        // once.
        if(!entry_message.isEmpty())
            {
            Utilities.showToastMsgLong(activity, entry_message);
            }

        login_lb           = view.findViewById(R.id.login_lb);
        Button login_btn   = view.findViewById(R.id.login_btn);
        email_txt          = view.findViewById(R.id.email_txt);
        phone_txt          = view.findViewById(R.id.phone_txt);
        phoneinput_layout  = view.findViewById(R.id.phoneinput_layout);
        progressDialog     = new CustomProgressDialog(getContext(), R.style.CustomProgressDialogTheme);
        phonecode_sp       = view.findViewById(R.id.phonecode_sp);
        desc_txt           = view.findViewById(R.id.desc_txt);

        final List<CountryCodeItem> spinner_list = new ArrayList<>();

        try
            {
            // The stored country values are turned into text and parsed as a JSON array; without
            // stored data the list stays empty and the spinner gets no entries.
            countriesArray = app.getMapData("country") == null
                    ? new JSONArray()
                    : new JSONArray(app.getMapData("country").values().toString());

            // Build the country code list and apply the default country's phone mask
            int position = 0;
            // Each entry must carry dial_code, name, is_default and mask; a missing key throws
            // JSONException, which ends the try block before the spinner adapter and listener are
            // set, so phone submissions then fail the empty-selection check. Example: dial_code
            // "123" and name "Land" give the label "+123 Land" and the id "+123".
            for (int i = 0; i < countriesArray.length(); i++)
                {
                JSONObject item = (JSONObject) countriesArray.get(i);
                spinner_list.add(new CountryCodeItem("+" + item.getString("dial_code") + " " + item.getString("name"),  "+" + item.getString("dial_code")));
                if (item.getString("is_default").equalsIgnoreCase("1"))
                    {
                    phoneTextFormatter = new PhoneTextFormatter(phone_txt, item.getString("mask"));
                    phone_txt.addTextChangedListener(phoneTextFormatter);
                    // The selected position ends at the last entry marked default, or stays 0 when
                    // none is.
                    position = i;
                    }
                }

            CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(activity, R.layout.custom_spinner_item, spinner_list);
            phonecode_sp.setAdapter(spinnerAdapter);
            phonecode_sp.setSelection(position);
            phonecode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                @Override
                public void onItemSelected (AdapterView<?> adapterView, View view, int position_, long id)
                    {
                    try
                        {
                        // Spinner positions match indexes into countriesArray because spinner_list
                        // was built in the same order.
                        JSONObject item = (JSONObject) countriesArray.get(position_);
                        // The field is emptied and the old formatter removed before the new mask
                        // is attached, so digits typed under one country's mask are not carried
                        // into another's.
                        phone_txt.setText("");
                        phone_txt.removeTextChangedListener(phoneTextFormatter);
                        phoneTextFormatter = new PhoneTextFormatter(phone_txt, item.getString("mask"));
                        phone_txt.addTextChangedListener(phoneTextFormatter);
                        }
                    catch (JSONException ignored)
                        {
                        }
                    }

                @Override
                public void onNothingSelected (AdapterView<?> arg0)
                    {
                    }
                });
            }
        catch (JSONException ignored)
            {
            }

        // The button is wired outside the try block, so submission still works when the country
        // list failed to load.
        login_btn.setOnClickListener(view1 -> submit());

        setMode();
        Utilities.hideKeyboard(getActivity());
        }

    /**
     * Phone mode shows the code spinner and number field; any other mode shows the email field.
     */
    private void setMode ()
        {
        if (mode.equals("phone"))
            {
            phoneinput_layout.setVisibility(View.VISIBLE);
            email_txt.setVisibility(View.GONE);
            login_lb.setText(getResources().getString(R.string.phone));
            desc_txt.setText(Html.fromHtml(getString(R.string.login_using_same_phone)));
            }
        else
            {
            phoneinput_layout.setVisibility(View.GONE);
            email_txt.setVisibility(View.VISIBLE);
            login_lb.setText(getResources().getString(R.string.email));
            desc_txt.setText(Html.fromHtml(getString(R.string.login_using_same_email)));
            }
        }

    private void submit ()
        {
        // chk is true when the input is unusable; only emptiness is checked, not the format.
        boolean  chk;
        String   login;
        RequestParams params = new RequestParams();

        if (mode.equals("email"))
            {
            login = email_txt.getText().toString();
            params.put(mode, login);
            chk    = login.isEmpty();
            }
        else
            {
            Object selected_code = phonecode_sp.getSelectedItem();
            String phone_code = selected_code == null ? "" : ((CountryCodeItem) selected_code).getId();
            // Mask separators are stripped, so dial code "+123" and typed "555 12-34" give the
            // login "+1235551234".
            String phone = phone_txt.getText().toString().replace("-", "");
            phone = phone.replace(" ", "");

            login = phone_code + phone;
            params.put(mode, login);
            // The typed digits are checked, and a country must be selected to supply the dial code.
            chk    = selected_code == null || phone.isEmpty();
            }

        if (chk)
            {
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
            return;
            }

        // Fixed fields sent with every check request.
        params.put("source", 1);
        params.put("site_id", 2);
        progressDialog.show();

        // A final copy is needed because the anonymous handler captures it.
        final String login_fin = login;
        ApiRestClient.postEncoded("/public/sso/user_check", params, new JsonHttpResponseHandler()
            {
            @Override
            public void onSuccess (int statusCode, Header[] headers, JSONObject response)
                {
                try
                    {
                    // A missing or non-success outcome in a successful HTTP reply is shown as the
                    // no-connection message.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success"))
                        {
                        JSONObject data   = response.getJSONObject("data");
                        // A status of 1 becomes true in the callback; any other number becomes
                        // false.
                        int        status = (int)data.get("status");
                        if (listener != null)
                            {
                            listener.goToLoginStepB(mode, login_fin, (status == 1));
                            }
                        }
                    else
                        {
                        Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                        }
                    }
                catch (JSONException ignored)
                    {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    }
                progressDialog.hide();
                }

                // An array reply carries no outcome, so only the dialog is hidden and no
                // navigation happens.
                @Override
                public void onSuccess (int statusCode, Header[] headers, JSONArray response)
                    {
                    progressDialog.hide();
                    }

                @Override
                public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject response)
                    {
                    try
                        {
                        // An error body with data.user_message shows that text, otherwise the
                        // generic error; a body without an outcome key throws into the catch
                        // below.
                        if (response != null && response.getString("outcome").equals("error"))
                            {
                            JSONObject data = response.getJSONObject("data");

                            String message = (data != null && data.has("user_message"))
                                    ? data.getString("user_message")
                                    : getResources().getString(R.string.error_message);

                            Utilities.showDialog(activity, message);
                            }
                        else
                            {
                            Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                            }
                        }
                    catch (JSONException ignored)
                        {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                        }
                    progressDialog.hide();
                    }

                // A plain-text or unparsable failure body always shows the generic error.
                @Override
                public void onFailure (int statusCode, Header[] headers, String res, Throwable throwable)
                    {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                    }
                });
            }
    }
