/*
 * Lets the user pick a shipping day and a delivery period on two wheel pickers and returns both
 * choices to the host activity. onCreate reads the saved wheel indexes and an optional base date
 * from the host's intent. initTimePickLayOut builds the day entries from that date and attaches
 * the wheel adapters. Each adapter writes the index it is asked for back into curIndex or
 * curIndex_time. The "done" click packs those indexes and the two displayed labels into the result
 * intent.
 */
package com.melsavan.mi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.adapter.PayShippingAdapter;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.WheelView_Area;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class PayTimeFragment extends Fragment implements
		View.OnClickListener {

	private Context context;

	private View frame_layout_back;
	TextView rightTv;

	private View layout_time;
	TextView shipping_period;

	PayShippingAdapter payAdapter;

	private TextView shippingTimeTv;

	private LinearLayout timePickerLayout;
	
	private String date;
	
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Both indexes come from the host's intent, not from fragment arguments, so the caller
		// re-supplies the previous choice this way; the default is 0.
		curIndex = getActivity().getIntent().getIntExtra("curIndex", 0);
		curIndex_time = getActivity().getIntent().getIntExtra("curIndex_time", 0);
		// Optional base date, expected as "yyyy-MM-dd HH:mm:ss"; when it is null or cannot be
		// parsed, the current time is used instead.
		date = getActivity().getIntent().getStringExtra("date");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View timeLayout = inflater.inflate(
				R.layout.fragment_time_layout, container, false);
		rightTv = (TextView) timeLayout
				.findViewById(R.id.common_right_tv);
		rightTv.setText(R.string.done_text);
		rightTv.setOnClickListener(this);
		layout_time = timeLayout.findViewById(R.id.layout_time);
		shipping_period = (TextView) timeLayout.findViewById(R.id.time);
		layout_time.setOnClickListener(this);

		frame_layout_back = timeLayout
				.findViewById(R.id.frame_layout_back);
		frame_layout_back.setOnClickListener(this);
		TextView titleTv = (TextView) timeLayout
				.findViewById(R.id.common_title_tv);
		titleTv.setText(R.string.pay_shipping_time_text);

		shippingTimeTv = (TextView) timeLayout
				.findViewById(R.id.shipping_time_tv);
		
		timePickerLayout = (LinearLayout)timeLayout.findViewById(R.id.time_picker_layout);
		
		dayWheelView = (WheelView) timeLayout.findViewById(R.id.day);
		dayWheelView_period = (WheelView) timeLayout.findViewById(R.id.dayWheelView_period);
		
		
		// Must run after both wheels and the two labels are bound, since it writes to all of them.
		initTimePickLayOut();

		return timeLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			getActivity().finish();
			break;

		case R.id.common_right_tv:
			String shippingTimeStr = shippingTimeTv.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("curIndex", curIndex);
			intent.putExtra("shipping_time", shippingTimeStr);
			intent.putExtra("curIndex_time", curIndex_time);
			intent.putExtra("shipping_period", shipping_period.getText().toString());
			// Result code 273 is what the caller must check for; the extras carry both indexes and
			// the text now shown for the day and the period.
			getActivity().setResult(273, intent);
			getActivity().finish();
			break;

		case R.id.layout_time:
			showTimePickerLayout();
			break;

		default:
			break;
		}
	}

	// time picker
	private WheelView dayWheelView;
	WheelView dayWheelView_period;
	private String[] monthDay;
	private String[] weekDay;
	/**
	 * Label for the chosen day; initMonthWeekDay sets it first, and the day wheel's change
	 * listener replaces it later.
	 */
	private String dayWeekOfMonth = null;
	private String selectedStr;
	/**
	 * Index of the chosen day entry; DayArrayAdapter.getItemByIndex overwrites it with whatever
	 * index it is asked for.
	 */
	private int curIndex = 0;
	private int curIndex_time = 0;
	
	
	private void initTimePickLayOut() {
		// Must run before setShippingTime, because it fills dayWeekOfMonth and the
		// monthDay/weekDay arrays that the day adapter reads.
		initMonthWeekDay(2);
		setShippingTime();

		Calendar calendar = Calendar.getInstance(Locale.CHINA);

		dayWheelView.setViewAdapter(new DayArrayAdapter(getActivity(), calendar));
		// The listener is registered before setCurrentItem, so any change notification raised by
		// restoring the saved index also updates the label.
		dayWheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged_Area(WheelView_Area wheel, int oldValue,
					int newValue) {

			}

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				dayWeekOfMonth = wheel.getSelectedItem().toString();
				setShippingTime();
			}
		});
		dayWheelView.setCurrentItem(curIndex);
		
		String[] times = getResources().getStringArray(R.array.time);
		dayWheelView_period.setViewAdapter(new TimeArrayAdapter(getActivity(), times));
		dayWheelView_period.addChangingListener(new OnWheelChangedListener() {
			public void onChanged_Area(WheelView_Area wheel, int oldValue,
					int newValue) {

			}

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				shipping_period.setText(wheel.getSelectedItem().toString());
			}
		});
		// curIndex_time must be a valid index into the R.array.time entries, or this throws.
		shipping_period.setText(times[curIndex_time]);
		dayWheelView_period.setCurrentItem(curIndex_time);
	}

	private void showTimePickerLayout() {
		if (timePickerLayout.getVisibility() == View.GONE) {
			timePickerLayout.setVisibility(View.VISIBLE);
		} else {
			timePickerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the current day label into the summary TextView; it shows null text until
	 * initMonthWeekDay has run.
	 */
	private void setShippingTime() {

		shippingTimeTv.setText(dayWeekOfMonth);
	}
	/**
	 * Gives the day after the base date, moved on to Monday if that day is a Sunday, as
	 * "yyyy-MM-dd" plus a weekday name. The name is Constants.WEEK indexed by DAY_OF_WEEK - 1,
	 * which maps Sunday=1..Saturday=7 to 0..6. For a Saturday base date, +1 gives Sunday, +1 again
	 * gives Monday, so the result is Monday's date with WEEK[1].
	 */
	private String getNextDayString() {
		Calendar cal = Calendar.getInstance();
		if (StringUtils.isNull(date)) {
			cal.setTime(new Date());
		} else {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
			try {
				Date d = df.parse(date);
				cal.setTime(d);//获得指定日期设置为当前系统时间
			} catch (Exception e) {
				cal.setTime(new Date());
			}
		}
		cal.add(Calendar.DAY_OF_MONTH, 1);
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String ymd = sdf.format(cal.getTime());
		
		String week = Constants.WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1];
		
		return ymd + " " + week;
	}

	/**
	 * Fills the two day entries. If the base time is before 05:00 and not a Sunday, entry 0 is the
	 * "today" label and the loop starts at 1. Otherwise both entries are later days. Each loop
	 * step moves forward one day and skips over a Sunday. For Saturday 10:00 the entries are
	 * Monday and Tuesday. For Wednesday 03:00 they are "today" and Thursday.
	 */
	private void initMonthWeekDay(int size) {
		// Both arrays have two slots, which DayArrayAdapter.getItemsCount (daysCount + 1) also
		// assumes; size is passed as 2.
		monthDay = new String[2];
		weekDay = new String[2];

		SimpleDateFormat md_sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat wd_sdf = new SimpleDateFormat("EEE");
		
		Calendar cal = Calendar.getInstance();
		if (StringUtils.isNull(date)) {
			cal.setTime(new Date());
		} else {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
			try {
				Date d = df.parse(date);
				cal.setTime(d);
			} catch (Exception e) {
				cal.setTime(new Date());
			}
		}
		int i = 0;
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {//凌晨5点前当前计算时间是今天
			String today = getString(R.string.today_tip);//凌晨五点前，今天
			dayWeekOfMonth = today;
			monthDay[0] = today;
			weekDay[0] = wd_sdf.format(cal.getTime());
			i = 1;
		} else {
			// In this branch the initial label comes from getNextDayString, which finds the same
			// first non-Sunday day that the loop below puts in entry 0.
			dayWeekOfMonth = getNextDayString();
		}

		for (; i < size; i++) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			//不能预订周日的订单
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			monthDay[i] = md_sdf.format(cal.getTime());
			weekDay[i] = wd_sdf.format(cal.getTime());
		}
	}

	/**
	 * Day wheel adapter. It shows monthDay and weekDay side by side and reports the selection as
	 * "date weekday" text.
	 */
	private class DayArrayAdapter extends AbstractWheelTextAdapter {
		// Count of days to be shown
		private final int daysCount = 1;

		Calendar calendar;

		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.time_day, NO_RESOURCE);
			this.calendar = calendar;

			setItemTextResource(R.id.time_monthday);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView monthday = (TextView) view
					.findViewById(R.id.time_monthday);

			TextView weekday = (TextView) view.findViewById(R.id.time_weekday);
			monthday.setText(monthDay[index]);
			weekday.setText(weekDay[index]);
			return view;
		}

		public int getItemsCount() {
			return daysCount + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return "";
		}

		@Override
		public Object getItemByIndex(int index) {
			// Side effect: records the requested index as the chosen day, which the "done" click
			// returns to the caller.
			curIndex = index;
			return monthDay[index] + " " + weekDay[index];
		}
	}
	
	/**
	 * Period wheel adapter over the R.array.time strings. Only the second text view is used, and
	 * its count follows the array length.
	 */
	private class TimeArrayAdapter extends AbstractWheelTextAdapter {
		// Count of days to be shown
		private final int daysCount = 2;
		private String[] time;

		protected TimeArrayAdapter(Context context, String[] time) {
			super(context, R.layout.time_day, NO_RESOURCE);
			this.time = time;

			setItemTextResource(R.id.time_monthday);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView monthday = (TextView) view
					.findViewById(R.id.time_monthday);

			TextView weekday = (TextView) view.findViewById(R.id.time_weekday);
			// Hides the month-day view so each period row shows only its text.
			monthday.setVisibility( View.GONE);
			weekday.setText(time[index]);
			return view;
		}

		public int getItemsCount() {
			return time.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return "";
		}

		@Override
		public Object getItemByIndex(int index) {
			// Side effect: records the requested index as the chosen period for the result intent.
			curIndex_time = index;
			return time[index];
		}
	}
}
