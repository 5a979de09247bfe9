/*
 * Five-star rating picker. Tapping star n calls setRate(n), which stores the rating and draws
 * stars 1 to n filled and the rest disabled. Construction ends with the rating at 3, and getRate
 * reads it back.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanenor.tma.taxifixy.R;

public class RateStars extends LinearLayout {

	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;
	
	/**
	 * The initial 1 is replaced by setRate(3) at the end of the constructor.
	 */
	private int rate = 1;

	public RateStars(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.rate_stars, this, true);
		
		star1 = (ImageView) findViewById(R.id.rate_stars_star_1);
		star1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRate(1);
			}
		});
		star2 = (ImageView) findViewById(R.id.rate_stars_star_2);
		star2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRate(2);
			}
		});
		star3 = (ImageView) findViewById(R.id.rate_stars_star_3);
		star3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRate(3);
			}
		});
		star4 = (ImageView) findViewById(R.id.rate_stars_star_4);
		star4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRate(4);
			}
		});
		star5 = (ImageView) findViewById(R.id.rate_stars_star_5);
		star5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRate(5);
			}
		});
		
		// Must run after all five stars are bound, since setRate sets an image on each of them.
		setRate(3);
	}
	
	public int getRate() {
		return rate;
	}
	
	/**
	 * Values outside 1 to 5 are stored and returned by getRate but match no case, so the star
	 * images stay as they were; setRate(0) after setRate(4) still shows four stars.
	 */
	public void setRate(int rate) {
		this.rate = rate;
		
		switch (rate) {
		case 1:
			star1.setImageResource(R.drawable.ic_rate);
			star2.setImageResource(R.drawable.ic_rate_disabled);
			star3.setImageResource(R.drawable.ic_rate_disabled);
			star4.setImageResource(R.drawable.ic_rate_disabled);
			star5.setImageResource(R.drawable.ic_rate_disabled);
			break;
		case 2:
			star1.setImageResource(R.drawable.ic_rate);
			star2.setImageResource(R.drawable.ic_rate);
			star3.setImageResource(R.drawable.ic_rate_disabled);
			star4.setImageResource(R.drawable.ic_rate_disabled);
			star5.setImageResource(R.drawable.ic_rate_disabled);
			break;
		case 3:
			star1.setImageResource(R.drawable.ic_rate);
			star2.setImageResource(R.drawable.ic_rate);
			star3.setImageResource(R.drawable.ic_rate);
			star4.setImageResource(R.drawable.ic_rate_disabled);
			star5.setImageResource(R.drawable.ic_rate_disabled);
			break;
		case 4:
			star1.setImageResource(R.drawable.ic_rate);
			star2.setImageResource(R.drawable.ic_rate);
			star3.setImageResource(R.drawable.ic_rate);
			star4.setImageResource(R.drawable.ic_rate);
			star5.setImageResource(R.drawable.ic_rate_disabled);
			break;
		case 5:
			star1.setImageResource(R.drawable.ic_rate);
			star2.setImageResource(R.drawable.ic_rate);
			star3.setImageResource(R.drawable.ic_rate);
			star4.setImageResource(R.drawable.ic_rate);
			star5.setImageResource(R.drawable.ic_rate);
			break;
		}
	}
}
