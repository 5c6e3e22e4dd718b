/*
 * Supplies the two pages of the login pager: position 0 builds a phone-mode
 * LoginStepAItemsFragment that also gets the entry message, and position 1 builds an email-mode
 * one with an empty message. Tab titles come from the login_tab_title string array, upper-cased.
 */
package com.selbevia.housekg.login;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selbevia.housekg.R;

public class LoginStepAPagesAdapter extends FragmentStatePagerAdapter
    {
    private static final int    PAGE_PHONE = 0;
    private static final int    PAGE_EMAIL = 1;

    private String[]    titles;
    private final String entry_message;

    public LoginStepAPagesAdapter (FragmentManager fragmentManager, Context context, String entry_message)
        {
        super(fragmentManager);
        // The array needs at least two items, since getPageTitle indexes it by page position.
        this.titles = context.getResources().getStringArray(R.array.login_tab_title);
        this.entry_message = entry_message;
        }

    @Override
    public Fragment getItem (int position)
        {
        switch (position)
            {
            case PAGE_PHONE:
                return LoginStepAItemsFragment.createItemsFragment("phone", entry_message);

            case PAGE_EMAIL:
                return LoginStepAItemsFragment.createItemsFragment("email", "");

            // Not reached by the pager, because getCount reports two pages.
            default:
                return null;
            }
        }

    @Override
    public CharSequence getPageTitle (int position)
        {
        String title = titles[position];
        return title.toUpperCase();
    }

    @Override
    public int getCount ()
        {
        return 2;
        }
    }
