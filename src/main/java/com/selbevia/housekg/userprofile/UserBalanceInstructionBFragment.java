/*
 * Shows a payment method's instruction images in a swipeable slider and opens the full-screen
 * viewer at the current image on tap. The images travel as a JSON string in the fragment
 * arguments, so a page rebuilt through the empty constructor still finds them. onPageSelected
 * keeps curSliderPosition up to date for the click handler.
 */
package com.selbevia.housekg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.housekg.R;
import com.selbevia.housekg.helpers.FullScreenView;
import com.selbevia.housekg.helpers.sliders.CustomSliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionBFragment extends Fragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener  {

	private JSONArray images;
	/**
	 * Index of the visible slide, sent to the viewer as a string extra.
	 */
	private int curSliderPosition;
	private Activity activity;

	/**
	 * Used when the framework restores the page; the images come back from the arguments.
	 */
	public UserBalanceInstructionBFragment() {
	}

	/**
	 * Serialising into arguments rather than a field lets the list survive when the framework
	 * recreates the fragment.
	 */
	public UserBalanceInstructionBFragment(JSONArray images) {
		Bundle args = new Bundle();
		args.putString("images", images.toString());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_balance_instruction_b, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// Kept so the click handler can report the host activity's class name.
		activity = getActivity();
		curSliderPosition = 0;

		SliderLayout sliderShow = v.findViewById(R.id.slider);
		PagerIndicator pagerIndicator = v.findViewById(R.id.custom_indicator);
		sliderShow.setCustomIndicator(pagerIndicator);

		try {
			// A parse or lookup error stops the loop, so the slider keeps only the slides added
			// before it.
			images = new JSONArray(requireArguments().getString("images"));
			for (int i = 0; i < images.length(); i++) {
				JSONObject obj = images.getJSONObject(i);

				CustomSliderView sliderView = new CustomSliderView(getActivity(), false, false);
				sliderView
						.image(obj.getString("big"))
						.setScaleType(BaseSliderView.ScaleType.CenterInside)
						.setOnSliderClickListener(this);
				sliderShow.addSlider(sliderView);
			}
		} catch (JSONException e) {}

		sliderShow.setPresetTransformer(SliderLayout.Transformer.Default);
		sliderShow.setDuration(8000);
		sliderShow.addOnPageChangeListener(this);
		// Automatic paging is switched off, so slides change only when the user swipes.
		sliderShow.stopAutoCycle();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		curSliderPosition = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
		Intent intent = new Intent(getActivity(), FullScreenView.class);
		intent.putExtra("title", "");
		intent.putExtra("position", String.valueOf(curSliderPosition));
		// The whole list is sent along with the position so the viewer can page through every
		// image.
		intent.putExtra("images", images.toString());
		intent.putExtra("class", activity.getClass().getSimpleName());
		startActivity(intent);
	}
}
