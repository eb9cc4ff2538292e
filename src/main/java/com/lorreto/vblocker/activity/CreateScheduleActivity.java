/*
 * Lets the user create or edit a blocking schedule: a from/to time range plus either one date
 * ("once_time") or a set of weekdays ("repeat"). onCreate wires the views and theme, then posts
 * either bindScheduleItem (when a DeviceInfo arrives as "schedule_item") or initNewSchedule to the
 * UI thread. Picker dialogs and click handlers update shared time, date and day fields and redraw
 * checkbox images. validateAndSave checks those fields, packs them into a DeviceInfo (brand =
 * from, model = to, timezone = mode, carrier = date, locale = days) and hands it to
 * SaveScheduleTask, which updates or adds it through BlockerDao and closes the screen on success.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.DeviceInfo;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds all form state in fields shared by the click handlers, picker listeners and the save task,
 * so every change goes through these fields before it is drawn or saved.
 */
public class CreateScheduleActivity extends Activity {

	private Context context;

	private RelativeLayout titleBarView, dateFormatLayout, rootView;

	private LinearLayout repeatDaysLayout;

	private ImageView oneTimeCheckbox, repeatCheckbox, mondayCheckbox,
			tuesdayCheckbox, wednesdayCheckbox, thursdayCheckbox,
			fridayCheckbox, saturdayCheckbox, sundayCheckbox;

	private TextView toTextView, fromTextView, dateValueTextView,
			fromValueTextView, toValueTextView;

	private int fromHour, fromMinute, toHour, toMinute, dayOfWeek,
			currentYear, currentMonth, currentDay;

	private boolean repeatEnabled, oneTimeEnabled, mondaySelected,
			tuesdaySelected, wednesdaySelected, thursdaySelected,
			fridaySelected, saturdaySelected, sundaySelected;

	/**
	 * The schedule being edited, or null for a new one; its presence makes the save task update
	 * rather than add.
	 */
	private DeviceInfo scheduleItem;

	/**
	 * Scratch list refilled by buildDaysString on each save.
	 */
	private ArrayList<String> selectedDays = new ArrayList<String>();

	private String selectedDateString, todayDate;

	private Calendar calendar;

	private SaveScheduleTask saveTask;

	/**
	 * Forwards the four time views' clicks to viewClickHandler.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewClickHandler(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_schedule_layout);

		context = this;

		initViews();

		applyTheme();

		// Any extras bundle is treated as an edit and cast to DeviceInfo, so a missing
		// "schedule_item" leaves scheduleItem null and bindScheduleItem draws nothing.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			scheduleItem = (DeviceInfo) bundle
					.getSerializable("schedule_item");
			loadExistingSchedule();
		} else {
			initNewSchedule();
		}

	}

	private void loadExistingSchedule() {
		// The thread only posts a Runnable, so binding runs on the UI thread after onCreate
		// returns; the context check skips it once onDestroy has cleared context.
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							bindScheduleItem();
						}
					}
				});
			}
		}.start();
	}

	private void initNewSchedule() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							updateFromTimeText();
							updateToTimeText();
							updateSelectedDate(currentYear, currentMonth,
									currentDay);
							// Both mode flags are still false here, so these two calls uncheck
							// both boxes, hide the date and day layouts, and clear every day flag.
							applyOneTimeMode();
							applyRepeatMode();
							refreshMonday();
							refreshTuesday();
							refreshWednesday();
							refreshThursday();
							refreshFriday();
							refreshSaturday();
							refreshSunday();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Restores the form from a saved DeviceInfo: brand and model hold "HH:mm" strings as written
	 * by updateFromTimeText and updateToTimeText, timezone holds the mode, carrier the one-time
	 * date and locale the comma-separated day numbers.
	 */
	private void bindScheduleItem() {

		if (scheduleItem != null) {

			fromValueTextView.setText(scheduleItem.getBrand());
			toValueTextView.setText(scheduleItem.getModel());
			// Splitting "07:05" gives ["07","05"], parsed to hour 7 and minute 5; text without a
			// colon or a number throws here.
			String[] fromParts = scheduleItem.getBrand().split(":");
			fromHour = Integer.parseInt(fromParts[0]);
			fromMinute = Integer.parseInt(fromParts[1]);
			String[] toParts = scheduleItem.getModel().split(":");
			toHour = Integer.parseInt(toParts[0]);
			toMinute = Integer.parseInt(toParts[1]);

			if (scheduleItem.getTimezone().equals("once_time")) {
				oneTimeEnabled = true;
				selectedDateString = scheduleItem.getCarrier();

				long millis = DateUtil.parseDateMillis(
						"dd-MM-yyyy", selectedDateString);

				String dateString = VBlockerUtils.formatDate(millis,
						PreferenceStore.getDateFormat(context));

				dateValueTextView.setText(dateString);
				Calendar dateCalendar = Calendar.getInstance();
				dateCalendar.setTimeInMillis(millis);
				// Keeps dayOfWeek in step with the stored date, since a one-time save writes
				// dayOfWeek as the locale.
				dayOfWeek = dateCalendar.get(Calendar.DAY_OF_WEEK);
				Log.d("TEST", "mCurrentSeletedDate:" + selectedDateString);

			} else {
				// A repeat schedule has no stored date, so the date row is filled with today in
				// case the user switches to one-time.
				updateSelectedDate(currentYear, currentMonth, currentDay);
				repeatEnabled = true;

				String days = scheduleItem.getLocale();
				ArrayList<String> daysList = VBlockerUtils
						.splitByComma(days);

				if (daysList != null && daysList.size() > 0) {
					int count = daysList.size();

					// days are stored as "1" (Sunday) to "7" (Saturday)
					for (int i = 0; i < count; i++) {

						String day = daysList.get(i);

						if ("1".equals(day)) {
							sundaySelected = true;
						} else if ("2".equals(day)) {
							mondaySelected = true;
						} else if ("3".equals(day)) {
							tuesdaySelected = true;
						} else if ("4".equals(day)) {
							wednesdaySelected = true;
						} else if ("5".equals(day)) {
							thursdaySelected = true;
						} else if ("6".equals(day)) {
							fridaySelected = true;
						} else if ("7".equals(day)) {
							saturdaySelected = true;
						}
					}
				}

			}

			// refreshRepeat is used instead of applyRepeatMode because applyRepeatMode would set
			// all seven days to true and lose the days just loaded; for a one-time item
			// applyOneTimeMode clears the day flags through syncModes.
			applyOneTimeMode();
			refreshRepeat();
			refreshMonday();
			refreshTuesday();
			refreshWednesday();
			refreshThursday();
			refreshFriday();
			refreshSaturday();
			refreshSunday();
		}

	}

	private void initViews() {

		// Defaults for a new schedule: from is now, to is one hour later wrapped at midnight, e.g.
		// 23:15 gives from 23:15 and to 00:15.
		calendar = Calendar.getInstance();

		fromHour = calendar.get(Calendar.HOUR_OF_DAY);
		fromMinute = calendar.get(Calendar.MINUTE);

		toHour = (calendar.get(Calendar.HOUR_OF_DAY) + 1) % 24;
		toMinute = calendar.get(Calendar.MINUTE);

		currentYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so currentMonth is stored one-based; onCreateDialog
		// subtracts 1 again for the date picker.
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// Same unpadded day-month-year form that updateSelectedDate builds, so the two strings can
		// be compared in validateAndSave.
		todayDate = currentDay + "-" + currentMonth + "-" + currentYear;

		dateValueTextView = (TextView) findViewById(R.id.date_format_value_textview);
		toTextView = (TextView) findViewById(R.id.to_textview);
		fromTextView = (TextView) findViewById(R.id.from_textview);
		toValueTextView = (TextView) findViewById(R.id.to_value_textview);
		fromValueTextView = (TextView) findViewById(R.id.from_value_textview);

		toTextView.setOnClickListener(clickListener);
		fromTextView.setOnClickListener(clickListener);
		toValueTextView.setOnClickListener(clickListener);
		fromValueTextView.setOnClickListener(clickListener);

		oneTimeCheckbox = (ImageView) findViewById(R.id.one_time_cb_imageview);
		repeatCheckbox = (ImageView) findViewById(R.id.repeat_cb_imageview);

		repeatDaysLayout = (LinearLayout) findViewById(R.id.repeat_days_layout);
		dateFormatLayout = (RelativeLayout) findViewById(R.id.date_format_layout);

		mondayCheckbox = (ImageView) findViewById(R.id.monday_cb_imageview);
		tuesdayCheckbox = (ImageView) findViewById(R.id.tuesday_cb_imageview);
		wednesdayCheckbox = (ImageView) findViewById(R.id.wednesday_cb_imageview);
		thursdayCheckbox = (ImageView) findViewById(R.id.thusday_cb_imageview);
		fridayCheckbox = (ImageView) findViewById(R.id.friday_cb_imageview);
		saturdayCheckbox = (ImageView) findViewById(R.id.saturday_cb_imageview);
		sundayCheckbox = (ImageView) findViewById(R.id.sunday_cb_imageview);

	}

	/**
	 * Dispatches clicks by view id: time and date rows open managed dialogs 601, 602 and 603, day
	 * rows toggle their flag and animate, and the two mode rows toggle their mode.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {

		case R.id.from_value_textview:
		case R.id.from_textview:
			showDialog(601);
			break;

		case R.id.to_value_textview:
		case R.id.to_textview:
			showDialog(602);
			break;

		case R.id.back_view:
			finish();
			break;

		case R.id.done_imageview:
			validateAndSave();
			break;

		case R.id.monday_view:
			toggleMonday();
			animateCheck(R.id.monday_view);
			break;

		case R.id.tuesday_view:
			toggleTuesday();
			animateCheck(R.id.tuesday_view);
			break;

		case R.id.wednesday_view:
			toggleWednesday();
			animateCheck(R.id.wednesday_view);
			break;

		case R.id.thusday_view:
			toggleThursday();
			animateCheck(R.id.thusday_view);
			break;

		case R.id.friday_view:
			toggleFriday();
			animateCheck(R.id.friday_view);
			break;

		case R.id.saturday_view:
			toggleSaturday();
			animateCheck(R.id.saturday_view);
			break;

		case R.id.sunday_view:
			toggleSunday();
			animateCheck(R.id.sunday_view);
			break;

		case R.id.repeat_layout:
		case R.id.repeat_cb_imageview:
			toggleRepeat();
			break;

		case R.id.one_time_cb_imageview:
		case R.id.one_time_layout:
			toggleOneTime();
			break;

		case R.id.date_format_layout:
			showDialog(603);
			break;

		}
	}

	/**
	 * Returns true only when the input passed the checks and a save was started; each failing
	 * branch shows its own toast, except an empty one-time date, which is only logged.
	 */
	private boolean validateAndSave() {

		boolean isValid = false;

		// The to time must convert to a larger value than the from time, otherwise valid_to_date
		// is shown and nothing else is checked.
		long selectedFromTime = VBlockerUtils.hoursAndMinutesToMillis(
				fromHour, fromMinute);
		long selectedToTime = VBlockerUtils.hoursAndMinutesToMillis(toHour,
				toMinute);
		if (selectedToTime > selectedFromTime) {

			if (oneTimeEnabled) {

				if (!TextUtils.isEmpty(selectedDateString)) {

					if (VBlockerUtils.isDateOnOrAfter(todayDate,
							selectedDateString)) {

						if (selectedFromTime > VBlockerUtils
								.getCurrentTimeMillisLong()) {
							isValid = false;
							VBlockerUtils.showToast(
									context,
									getString(R.string.from_time));
						} else {
							isValid = true;
						}

					} else {
						isValid = false;
						VBlockerUtils.showToast(context,
								getString(R.string.valid_date));
					}

				} else {
					Log.d("TEST", "mCurrentSeletedDate: NUll");
				}
			} else if (repeatEnabled) {

				// At least one weekday is required for a repeat schedule.
				if (mondaySelected || tuesdaySelected || wednesdaySelected
						|| thursdaySelected || fridaySelected
						|| saturdaySelected || sundaySelected) {
					isValid = true;
				} else {
					isValid = false;
					VBlockerUtils.showToast(context,
							getString(R.string.select_schedule_day));
				}

			} else {
				// Neither mode is on, so the user is asked to choose one.
				isValid = false;
				VBlockerUtils.showToast(context,
						getString(R.string.choose_schedule));
			}
		} else {
			VBlockerUtils.showToast(context,
					getString(R.string.valid_to_date));
		}

		if (isValid) {

			DeviceInfo deviceInfo = new DeviceInfo();

			// A one-time schedule stores its date's Calendar weekday (1 to 7) in the same locale
			// field that a repeat schedule uses for its day list.
			if (oneTimeEnabled) {
				deviceInfo.setLocale(String.valueOf(dayOfWeek));
			} else {
				deviceInfo.setLocale(buildDaysString());
			}
			
			if (oneTimeEnabled) {
				if (!TextUtils.isEmpty(selectedDateString)) {
					deviceInfo.setCarrier(selectedDateString);
				}
			}else {
				// Repeat schedules carry the literal "is null" as carrier instead of a date.
				deviceInfo.setCarrier("is null");
			}

			// The displayed "HH:mm" text is saved rather than the int fields; bindScheduleItem
			// parses it back.
			if (!TextUtils.isEmpty(fromValueTextView.getText().toString())) {
				deviceInfo.setBrand(fromValueTextView.getText().toString());
			}

			if (!TextUtils.isEmpty(toValueTextView.getText().toString())) {
				deviceInfo.setModel(toValueTextView.getText().toString());
			}

			// Exactly one of the mode strings is written, and bindScheduleItem treats anything
			// other than "once_time" as repeat.
			if (repeatEnabled) {
				deviceInfo.setTimezone("repeat");
			} else {
				deviceInfo.setTimezone("once_time");
			}

			saveSchedule(deviceInfo);

		}
		return isValid;
	}

	/**
	 * Maps the day flags to Calendar weekday numbers in Monday-first order, so Monday plus Sunday
	 * puts "2" then "1" in the list before joining.
	 */
	private String buildDaysString() {

		// days are stored as "1" (Sunday) to "7" (Saturday)
		selectedDays.clear();
		if(mondaySelected) {
			selectedDays.add("2");
		}
		if(tuesdaySelected) {
			selectedDays.add("3");
		}
		if(wednesdaySelected) {
			selectedDays.add("4");
		}
		if(thursdaySelected) {
			selectedDays.add("5");
		}
		if(fridaySelected) {
			selectedDays.add("6");
		}
		if(saturdaySelected) {
			selectedDays.add("7");
		}
		if(sundaySelected) {
			selectedDays.add("1");
		}
		
		return VBlockerUtils.joinWithComma(selectedDays);
	}

	/**
	 * Keeps at most one save task: any earlier task is cancelled through cancel2 and dropped
	 * before the new one starts.
	 */
	private void saveSchedule(DeviceInfo scheduleItem) {

		if (saveTask != null) {
			saveTask.cancel2(true);
			saveTask = null;
		}

		saveTask = new SaveScheduleTask(scheduleItem);
		saveTask.execute2();

	}

	/**
	 * Runs the DAO call off the UI thread with a progress dialog, then either reports a duplicate
	 * or closes the screen.
	 */
	public class SaveScheduleTask extends BackgroundTask<Void, Void, Boolean> {

		private DeviceInfo schedule;

		/**
		 * Stays true unless updateSchedule returns false; the add path never changes it.
		 */
		boolean saved = true;

		public SaveScheduleTask(DeviceInfo schedule) {
			super();
			this.schedule = schedule;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context,
					getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// The outer scheduleItem, not this task's schedule, decides update versus add, and
				// its old brand, model and timezone identify the row to replace with the new
				// values.
				if (scheduleItem != null) {
					saved = BlockerDao.updateSchedule(context, schedule,
							scheduleItem.getBrand(), scheduleItem.getModel(),
							scheduleItem.getTimezone());

				} else {
					BlockerDao.addSchedule(context, schedule);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("TEST", "AddScheduleTask er:" + e.getMessage());
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {

			// onDestroy nulls context. The screen closes once the schedule is saved.
			if (context != null) {

				super.onPostExecute2(result);
				
				VBlockerUtils.dismissProgressDialog();
				
				if (!saved) {
					VBlockerUtils.showToast(
							context,
							context.getResources().getString(
									R.string.schedule_exist));
				} else {
					finish();
				}

			}

		}
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// DatePicker months are zero-based, while updateSelectedDate expects one-based months.
			updateSelectedDate(year, monthOfYear + 1, dayOfMonth);

		}
	};

	private TimePickerDialog.OnTimeSetListener fromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			fromHour = hourOfDay;
			fromMinute = minute;

			updateFromTimeText();

		}
	};

	private TimePickerDialog.OnTimeSetListener toTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			toHour = hourOfDay;
			toMinute = minute;

			updateToTimeText();

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id, so these initial values are read only the first
		// time each dialog is shown.
		if (id == 601) {
			return new TimePickerDialog(context,
					AlertDialog.THEME_HOLO_LIGHT, fromTimeSetListener,
					fromHour, fromMinute, true);
		} else if (id == 602) {
			return new TimePickerDialog(context,
					AlertDialog.THEME_HOLO_LIGHT, toTimeSetListener, toHour,
					toMinute, true);
		} else if (id == 603) {
			// The date picker always opens on today, not on a previously selected date.
			return new DatePickerDialog(this,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, dateSetListener,
					currentYear, currentMonth - 1, currentDay);
		}
		return null;
	}

	/**
	 * Takes a one-based month, sets dayOfWeek and the unpadded "d-M-yyyy" date string, then shows
	 * that date in the user's chosen date format.
	 */
	private void updateSelectedDate(int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Calendar.set is lenient by default, so out-of-range parts roll over rather than throw.
		c.set(year, monthOfYear - 1, dayOfMonth);

		dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		selectedDateString = dayOfMonth + "-" + monthOfYear + "-" + year;

		long millis = DateUtil.parseDateMillis(
				"dd-MM-yyyy", selectedDateString);
		String dateString = VBlockerUtils.formatDate(millis,
				PreferenceStore.getDateFormat(context));

		dateValueTextView.setText(dateString);
	}

	/**
	 * Zero-pads both parts, e.g. hour 7 and minute 5 become "07:05"; this text is saved and later
	 * split on ":".
	 */
	private void updateFromTimeText() {
		String fromHourStr = fromHour + "";
		String fromMinuteStr = fromMinute + "";
		if (fromMinute < 10) {
			fromMinuteStr = "0" + fromMinute;
		}
		if (fromHour < 10) {
			fromHourStr = "0" + fromHour;
		}
		String fromText = fromHourStr + ":" + fromMinuteStr;
		fromValueTextView.setText(fromText);
	}

	private void updateToTimeText() {
		String toHourStr = toHour + "";
		String toMinuteStr = toMinute + "";
		if (toMinute < 10) {
			toMinuteStr = "0" + toMinute;
		}
		if (toHour < 10) {
			toHourStr = "0" + toHour;
		}
		String toText = toHourStr + ":" + toMinuteStr;
		toValueTextView.setText(toText);
	}

	/**
	 * Plays the Landing animation on the tapped day row, not on its checkbox image.
	 */
	private void animateCheck(int viewId) {
		YoYo.with(Techniques.Landing).duration(700).delay(100)
				.playOn(findViewById(viewId));
	}

	private void toggleMonday() {
		mondaySelected = !mondaySelected;
		refreshMonday();
	}

	/**
	 * Each refresh method only redraws the checkbox from its flag; the toggle methods flip the
	 * flag first.
	 */
	private void refreshMonday() {
		if (mondaySelected) {
			mondayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			mondayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleTuesday() {
		tuesdaySelected = !tuesdaySelected;
		refreshTuesday();
	}

	private void refreshTuesday() {
		if (tuesdaySelected) {
			tuesdayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			tuesdayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleWednesday() {
		wednesdaySelected = !wednesdaySelected;
		refreshWednesday();
	}

	private void refreshWednesday() {
		if (wednesdaySelected) {
			wednesdayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			wednesdayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleThursday() {
		thursdaySelected = !thursdaySelected;
		refreshThursday();
	}

	private void refreshThursday() {
		if (thursdaySelected) {
			thursdayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			thursdayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleFriday() {
		fridaySelected = !fridaySelected;
		refreshFriday();
	}

	private void refreshFriday() {
		if (fridaySelected) {
			fridayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			fridayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleSaturday() {
		saturdaySelected = !saturdaySelected;
		refreshSaturday();
	}

	private void refreshSaturday() {
		if (saturdaySelected) {
			saturdayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			saturdayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleSunday() {
		sundaySelected = !sundaySelected;
		refreshSunday();
	}

	private void refreshSunday() {
		if (sundaySelected) {
			sundayCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			sundayCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleRepeat() {
		repeatEnabled = !repeatEnabled;
		applyRepeatMode();
	}

	/**
	 * Redraws the repeat box and shows or hides the day list without touching the day flags, which
	 * bindScheduleItem relies on; turning repeat on also clears the one-time flag.
	 */
	private void refreshRepeat() {
		if (repeatEnabled) {
			repeatCheckbox.setBackgroundResource(R.drawable.cb_checked);
			VBlockerUtils.slideInView(repeatDaysLayout);
			oneTimeEnabled = false;
		} else {
			repeatCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			VBlockerUtils.slideOutView(repeatDaysLayout);
		}
	}

	/**
	 * Unlike refreshRepeat, this resets the days: turning repeat on checks all seven, turning it
	 * off clears them all.
	 */
	private void applyRepeatMode() {
		if (repeatEnabled) {
			repeatCheckbox.setBackgroundResource(R.drawable.cb_checked);
			oneTimeEnabled = false;
			setAllDays(true);
			// With repeat on and one-time off, syncModes calls applyOneTimeMode, which unchecks
			// the one-time box and hides the date row; it does not recurse back, because that path
			// only calls applyRepeatMode when one-time is on.
			syncModes();
			VBlockerUtils.slideInView(repeatDaysLayout);
		} else {
			repeatCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			VBlockerUtils.slideOutView(repeatDaysLayout);
			setAllDays(false);
		}
	}

	private void setAllDays(boolean checked) {
		mondaySelected = checked;
		tuesdaySelected = checked;
		wednesdaySelected = checked;
		thursdaySelected = checked;
		fridaySelected = checked;
		saturdaySelected = checked;
		sundaySelected = checked;
		refreshMonday();
		refreshTuesday();
		refreshWednesday();
		refreshThursday();
		refreshFriday();
		refreshSaturday();
		refreshSunday();
	}

	private void toggleOneTime() {
		oneTimeEnabled = !oneTimeEnabled;
		applyOneTimeMode();
	}

	/**
	 * Turning one-time on clears repeat and, through syncModes and applyRepeatMode, unchecks the
	 * repeat box, hides the day list and clears every day, so the two modes stay exclusive.
	 */
	private void applyOneTimeMode() {
		if (oneTimeEnabled) {
			oneTimeCheckbox.setBackgroundResource(R.drawable.cb_checked);
			VBlockerUtils.slideInView(dateFormatLayout);
			repeatEnabled = false;
			syncModes();
		} else {
			oneTimeCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			VBlockerUtils.slideOutView(dateFormatLayout);
		}
	}

	/**
	 * Calls the other mode's apply method with that mode's flag already false, so each call ends
	 * after one step instead of looping.
	 */
	private void syncModes() {
		if (oneTimeEnabled) {
			repeatEnabled = false;
			applyRepeatMode();
		} else if (repeatEnabled) {
			oneTimeEnabled = false;
			applyOneTimeMode();
		}
	}

	private void applyTheme() {

		// The root and title views are looked up once and reused on later calls.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}

		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		titleBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));

		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));
	}

	@Override
	protected void onDestroy() {

		// Cancels a running save and clears context, which the posted UI Runnables and
		// onPostExecute2 check before touching views.
		if (context != null) {

			if (saveTask != null) {
				saveTask.cancel2(true);
				saveTask = null;
			}

			scheduleItem = null;

			selectedDays = null;

			titleBarView = null;
			dateFormatLayout = null;
			repeatDaysLayout = null;
			toValueTextView = null;
			fromValueTextView = null;

			oneTimeCheckbox = null;
			repeatCheckbox = null;
			mondayCheckbox = null;
			tuesdayCheckbox = null;
			wednesdayCheckbox = null;
			thursdayCheckbox = null;
			fridayCheckbox = null;
			saturdayCheckbox = null;
			sundayCheckbox = null;

			context = null;

			super.onDestroy();

		}

	}

}
