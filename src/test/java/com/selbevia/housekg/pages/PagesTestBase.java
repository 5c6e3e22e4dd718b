package com.selbevia.housekg.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Area H helpers: the app's start, rows of a list, the URL a WebView was given, the dialog on screen. */
abstract class PagesTestBase extends AppTestBase {

    /** Taps the drawer's item with this identifier. */
    static void drawer(AdsListActivity feed, long identifier) {
        feed.drawer.setSelection(identifier, true);
    }

    /** Taps the feed's home tile of this top category (its tag). */
    static void tile(AdsListActivity feed, int topCategoryId) {
        RecyclerView list = feed.adsListFragment.getView().findViewById(R.id.recycle_view);
        waitFor(feed, () -> {
            for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewWithTag(String.valueOf(topCategoryId)) != null) return true;
            return false;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i).findViewWithTag(String.valueOf(topCategoryId));
            if (tile != null) {
                tile.performClick();
                return;
            }
        }
    }

    /** Waits until the list shows at least n rows, and returns row i's view. */
    static View row(Activity a, RecyclerView list, int n, int i) {
        waitFor(a, () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n && list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Hands a URL to the WebView's client as a tapped link would. */
    static boolean tap(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
