package com.selbevia.housekg.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.common.SharedData;

import java.util.Objects;

public class BaseFragment extends Fragment {

    public SharedData app;
    public int curQueryLimit = 20;
    public int curQueryOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity's Application must be a SharedData. app is only set from onCreate
        // onward.
        app = (SharedData) getActivity().getApplication();
    }

    /**
     * Returns true when the furthest last-visible position across spans is at or past itemCount
     * - 3. With 20 items that is position 17, 18 or 19. Any earlier position gives false.
     */
    public boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= recyclerView.getAdapter().getItemCount() - 3)
                return true;
        }
        return false;
    }

    // Largest position among the spans' last visible items
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        // An empty array returns 0.
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }
}
