package pita.phone.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the draw page (R.id.fridgeItemType): stroke, colour and background pages.
 */
public class MyViewPager extends ViewPager {

	/**
	 * This is the constructor used when the pager is inflated from layout XML.
	 */
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
