package com.selbevia.housekg.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second login step, for the phone or email that step A checked (read from LoginActivity). An
 * existing user enters the password, or asks for a code ("forgot password"). A new user gets a
 * code at once; once the code is right he is signed in and may set a password or skip. A code can
 * be sent again after 60 seconds.
 */
public class LoginStepBFragment extends Fragment
    {
    private LoginActivity        activity;
    private CustomProgressDialog progressDialog;
    private LinearLayout         login_default_layout, login_finish_layout, password_layout;
    private TextView             wrong_code_lb, password_lb;
    private EditText             code_txt, password_txt, repassword_txt;
    private TextInputLayout      etRePasswordLayout;
    private Button               saveLogin_btn, sendCode_btn;
    private CountDownTimer       timer;
    // true once a new user is signed in and may set a password
    private boolean              isFinishStage = false;

    public LoginStepBFragment ()
        {
        }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        return inflater.inflate(R.layout.fragment_login_step_b, container, false);
        }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);
        activity = (LoginActivity) getActivity();
        progressDialog = new CustomProgressDialog(getContext(), R.style.CustomProgressDialogTheme);

        TextView login_desc_txt = view.findViewById(R.id.login_desc_txt);
        TextView enter_code_from_sms_lb = view.findViewById(R.id.enter_code_from_sms_lb);
        login_default_layout = view.findViewById(R.id.login_default_layout);
        login_finish_layout  = view.findViewById(R.id.login_finish_layout);
        password_layout      = view.findViewById(R.id.password_layout);
        wrong_code_lb        = view.findViewById(R.id.wrong_code_lb);
        password_lb          = view.findViewById(R.id.password_lb);
        code_txt             = view.findViewById(R.id.code_txt);
        password_txt         = view.findViewById(R.id.password_txt);
        repassword_txt       = view.findViewById(R.id.repassword_txt);
        etRePasswordLayout   = view.findViewById(R.id.etRePasswordLayout);
        saveLogin_btn        = view.findViewById(R.id.saveLogin_btn);
        sendCode_btn         = view.findViewById(R.id.sendCode_btn);
        Button skip_btn      = view.findViewById(R.id.cancel_btn);

        boolean isPhone = activity.loginMode.equals("phone");
        login_desc_txt.setText(activity.loginValue + "\n" + getString(isPhone ? R.string.access_using_same_phone : R.string.access_using_same_email));
        enter_code_from_sms_lb.setText(getString(isPhone ? R.string.enter_confirmation_code_from_sms : R.string.code_from_mail));
        activity.setTitle(getString(activity.isUserExists ? R.string.login : R.string.register));

        code_txt.addTextChangedListener(new TextWatcher()
            {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
                {
                wrong_code_lb.setVisibility(View.GONE);
                // The code has 4 digits; it is checked as soon as all are entered.
                if (s.length() == 4)
                    {
                    verifyCode(s.toString());
                    }
                }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
                {
                }

            @Override
            public void afterTextChanged (Editable s)
                {
                }
            });

        saveLogin_btn.setOnClickListener(v ->
            {
            if (isFinishStage)
                {
                savePassword();
                }
            else
                {
                loginWithPassword();
                }
            });
        skip_btn.setOnClickListener(v -> activity.finishLogin());
        sendCode_btn.setOnClickListener(v -> sendCode());

        if (activity.isUserExists)
            {
            password_layout.setVisibility(View.VISIBLE);
            password_lb.setText(getString(R.string.enter_password));
            etRePasswordLayout.setVisibility(View.GONE);
            saveLogin_btn.setText(getString(R.string.login));
            sendCode_btn.setVisibility(View.VISIBLE);
            sendCode_btn.setText(getString(R.string.forgot_password));
            }
        else
            {
            sendCode();
            }
        }

    @Override
    public void onDestroyView ()
        {
        super.onDestroyView();
        if (timer != null)
            {
            timer.cancel();
            }
        progressDialog.dismiss();
        }

    private RequestParams loginParams ()
        {
        RequestParams params = new RequestParams();
        params.put(activity.loginMode, activity.loginValue);
        params.put("source", 1);
        params.put("site_id", 2);
        return params;
        }

    /**
     * Asks the server for a one-time code (SMS or email) and shows the code field; the button sends
     * it again after 60 seconds.
     */
    private void sendCode ()
        {
        progressDialog.show();
        ApiRestClient.postEncoded("/public/sso/code", loginParams(), new ResponseHandler()
            {
            @Override
            void onDone (JSONObject data)
                {
                login_default_layout.setVisibility(View.VISIBLE);
                wrong_code_lb.setVisibility(View.GONE);
                code_txt.setText("");
                code_txt.requestFocus();
                startTimer();
                }
            });
        }

    private void startTimer ()
        {
        sendCode_btn.setVisibility(View.VISIBLE);
        sendCode_btn.setEnabled(false);
        if (timer != null)
            {
            timer.cancel();
            }
        timer = new CountDownTimer(60000, 1000)
            {
            @Override
            public void onTick (long millisUntilFinished)
                {
                long sec = millisUntilFinished / 1000;
                // Two digits, so 9 shows as "09".
                String labelSec = sec < 10 ? "0" + sec : String.valueOf(sec);
                sendCode_btn.setText(getString(R.string.send_code_after, labelSec));
                }

            @Override
            public void onFinish ()
                {
                sendCode_btn.setText(getString(R.string.send_code_again));
                sendCode_btn.setEnabled(true);
                }
            }.start();
        }

    private void verifyCode (String code)
        {
        RequestParams params = loginParams();
        params.put("code", code);
        progressDialog.show();
        ApiRestClient.postEncoded("/public/sso/login", params, new ResponseHandler()
            {
            @Override
            void onDone (JSONObject data) throws JSONException
                {
                activity.loginUser(data.getString("user_token"));
                if (data.optInt("is_new") == 1)
                    {
                    // A new user may set a password for later sign-ins, or skip.
                    isFinishStage = true;
                    if (timer != null)
                        {
                        timer.cancel();
                        }
                    login_default_layout.setVisibility(View.GONE);
                    sendCode_btn.setVisibility(View.GONE);
                    login_finish_layout.setVisibility(View.VISIBLE);
                    password_layout.setVisibility(View.VISIBLE);
                    password_lb.setText(getString(R.string.set_password_for_cabinet));
                    etRePasswordLayout.setVisibility(View.VISIBLE);
                    saveLogin_btn.setText(getString(R.string.save_and_enter));
                    }
                else
                    {
                    Utilities.showToastMsg(activity, getString(R.string.change_password_from_cabinet));
                    activity.finishLogin();
                    }
                }

            @Override
            void onError (String message)
                {
                wrong_code_lb.setVisibility(View.VISIBLE);
                }
            });
        }

    private void loginWithPassword ()
        {
        String password = password_txt.getText().toString();
        if (password.isEmpty())
            {
            Utilities.showDialog(activity, getString(R.string.check_entered_values));
            return;
            }
        RequestParams params = loginParams();
        params.put("password", password);
        progressDialog.show();
        ApiRestClient.postEncoded("/public/sso/login", params, new ResponseHandler()
            {
            @Override
            void onDone (JSONObject data) throws JSONException
                {
                activity.loginUser(data.getString("user_token"));
                activity.finishLogin();
                }
            });
        }

    private void savePassword ()
        {
        String password = password_txt.getText().toString();
        if (password.isEmpty())
            {
            Utilities.showDialog(activity, getString(R.string.check_entered_values));
            return;
            }
        if (!password.equals(repassword_txt.getText().toString()))
            {
            Utilities.showDialog(activity, getString(R.string.passwords_not_match));
            return;
            }
        RequestParams params = new RequestParams();
        params.put("password", password);
        params.put("source", 1);
        progressDialog.show();
        ApiRestClient.postEncodedWithToken("/self/password", params, new ResponseHandler()
            {
            @Override
            void onDone (JSONObject data)
                {
                activity.finishLogin();
                }
            });
        }

    /**
     * The replies of step B: onDone gets "data" of a success; an error shows the server's
     * user_message unless onError is overridden; no answer shows the connection message. A reply
     * that comes after the user left step B is dropped.
     */
    private abstract class ResponseHandler extends JsonHttpResponseHandler
        {
        abstract void onDone (JSONObject data) throws JSONException;

        void onError (String message)
            {
            Utilities.showDialog(activity, message);
            }

        @Override
        public void onSuccess (int statusCode, Header[] headers, JSONObject response)
            {
            progressDialog.hide();
            if (!isAdded()) return;
            try
                {
                if (response != null && response.has("outcome") && response.getString("outcome").equals("success"))
                    {
                    onDone(response.getJSONObject("data"));
                    }
                else if (response != null && response.has("outcome") && response.getString("outcome").equals("error"))
                    {
                    onError(message(response));
                    }
                else
                    {
                    Utilities.showDialog(activity, getString(R.string.no_connection));
                    }
                }
            catch (JSONException ignored)
                {
                Utilities.showDialog(activity, getString(R.string.error_message));
                }
            }

        @Override
        public void onSuccess (int statusCode, Header[] headers, JSONArray response)
            {
            progressDialog.hide();
            }

        @Override
        public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
            progressDialog.hide();
            if (!isAdded()) return;
            if (response != null && "error".equals(response.optString("outcome")))
                {
                onError(message(response));
                }
            else
                {
                Utilities.showDialog(activity, getString(R.string.no_connection));
                }
            }

        @Override
        public void onFailure (int statusCode, Header[] headers, String res, Throwable throwable)
            {
            progressDialog.hide();
            if (!isAdded()) return;
            Utilities.showDialog(activity, getString(R.string.error_message));
            }

        private String message (JSONObject response)
            {
            JSONObject data = response.optJSONObject("data");
            return data != null && data.has("user_message") ? data.optString("user_message") : getString(R.string.error_message);
            }
        }
    }
