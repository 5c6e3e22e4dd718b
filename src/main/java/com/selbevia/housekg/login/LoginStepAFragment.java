/*
 * Builds the first login screen: a tabbed pager whose pages come from LoginStepAPagesAdapter, a
 * terms line with clickable links, a support button that opens a help web page, and three image
 * buttons that each pass a package identifier to Utilities.openApp. The entry message given to the
 * constructor is the only state kept here, and it is forwarded through the adapter to the pages;
 * all wiring happens in onViewCreated once the layout is inflated.
 */
package com.selbevia.housekg.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import com.google.android.material.tabs.TabLayout;

public class LoginStepAFragment extends Fragment
    {
    /**
     * Used only to forward to the pager adapter; it stays null when the fragment is built through
     * the empty constructor, which is the one the framework uses when it recreates a fragment.
     */
    private String entry_message;

    public LoginStepAFragment ()
        {
        }

    /**
     * The lint suppression silences the warning about a fragment constructor with arguments; the
     * value set here is a plain field and is not saved in the arguments Bundle.
     */
    @SuppressLint("ValidFragment")
    public LoginStepAFragment (String entry_message)
        {
        this.entry_message = entry_message;
        }

    @Override
    public void onCreate (Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_step_a, container, false);
        }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);
        ViewPager      viewPager      = view.findViewById(R.id.viewpager);
        TabLayout      tabLayout      = view.findViewById(R.id.tabLayout);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        PagerAdapter   pagerAdapter   = new LoginStepAPagesAdapter(getChildFragmentManager(), getActivity(), entry_message);
        TextView       accept_txt     = view.findViewById(R.id.accept_terms_conditions_txt);
        Button         support_btn    = view.findViewById(R.id.support_btn);
        ImageButton    login_bazar    = view.findViewById(R.id.login_bazar);
        ImageButton    login_mashina  = view.findViewById(R.id.login_mashina);
        ImageButton    login_house    = view.findViewById(R.id.login_house);


        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);

        // Html.fromHtml with a mode flag exists from API 24; older devices use the single-argument
        // form, and the legacy mode keeps the same rendering on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
            accept_txt.setText(Html.fromHtml(getResources().getString(R.string.accept_terms_conditions), Html.FROM_HTML_MODE_LEGACY));
            }
        else
            {
            accept_txt.setText(Html.fromHtml(getResources().getString(R.string.accept_terms_conditions)));
            }

        accept_txt.setClickable(true);
        // LinkMovementMethod is what makes the anchor tags in the rendered HTML respond to taps.
        accept_txt.setMovementMethod(LinkMovementMethod.getInstance());
        support_btn.setOnClickListener(view1 -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.listing-site.example/help"))));

        login_bazar.setOnClickListener(view1 -> Utilities.openApp(getActivity(), "com.selbevia.bazarkg"));
        login_mashina.setOnClickListener(view1 -> Utilities.openApp(getActivity(), "com.selbevia.mashinakg"));
        login_house.setOnClickListener(view1 -> Utilities.openApp(getActivity(), "com.selbevia.housekg"));
        }
    }
