// Stand-in for com.github.florent37:singledateandtimepicker's SingleDateAndTimePickerDialog, which no registry serves: shows the platform date picker, then the time picker, and hands the listener the picked date and time.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

	public interface Listener {
		void onDateSelected(Date date);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private Date defaultDate;
		private Date maxDate;
		private Listener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder defaultDate(Date date) {
			this.defaultDate = date;
			return this;
		}

		public Builder maxDateRange(Date date) {
			this.maxDate = date;
			return this;
		}

		public Builder listener(Listener listener) {
			this.listener = listener;
			return this;
		}

		// The platform pickers keep the theme's look and own day format.
		public Builder setDayFormatter(SimpleDateFormat formatter) {
			return this;
		}

		/**
		 * This and the next two colour setters ignore their value here, unlike the library, which
		 * colours its picker with them.
		 */
		public Builder mainColor(int color) {
			return this;
		}

		public Builder backgroundColor(int color) {
			return this;
		}

		public Builder titleTextColor(int color) {
			return this;
		}

		public void display() {
			final Calendar picked = Calendar.getInstance();
			if (defaultDate != null)
				picked.setTime(defaultDate);
			DatePickerDialog dateDialog = new DatePickerDialog(context, (view, year, month, day) -> {
				picked.set(year, month, day);
				TimePickerDialog timeDialog = new TimePickerDialog(context, (v, hour, minute) -> {
					picked.set(Calendar.HOUR_OF_DAY, hour);
					picked.set(Calendar.MINUTE, minute);
					picked.set(Calendar.SECOND, 0);
					picked.set(Calendar.MILLISECOND, 0);
					if (maxDate != null && picked.getTime().after(maxDate))
						picked.setTime(maxDate);
					if (listener != null)
						listener.onDateSelected(picked.getTime());
				}, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
				if (title != null)
					timeDialog.setTitle(title);
				timeDialog.show();
			}, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
			if (maxDate != null)
				dateDialog.getDatePicker().setMaxDate(maxDate.getTime());
			if (title != null)
				dateDialog.setTitle(title);
			dateDialog.show();
		}
	}
}
