/*
 * Lets the user choose between now and a future pickup moment, and returns the choice through an
 * optional listener: null for now, or a Date for a future time. initPickers labels the days from
 * today onward, keeps the current moment in calendar, chooses the starting mode from initialTime
 * and sets the day, hour and minute wheels. On confirm, validate adds the day index to calendar
 * and applies the hour and minute. It then rejects an hour missing from that day and any time
 * outside the allowed advance window. The now and future views toggle the frame that holds the
 * wheels, and that frame's visibility decides which result validate produces.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import app.geo.DateUtils;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.NumberPicker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends Dialog {
    /**
     * Both formats are built once in the static block below; dayFormat takes the App's configured
     * locale when the class loads.
     */
    private static final SimpleDateFormat dayFormat;
    private static final SimpleDateFormat dateTimeFormat;
    private TextView nowView;
    private TextView futureView;
    private View futurePickerFrame;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private DateTimeListener listener;
    /**
     * Holds the moment at which initPickers ran; validate adds the day index to a clone of it, so
     * the label loop must restore it afterwards.
     */
    private Calendar calendar;
    /**
     * Set by the last successful validate; it is null in now mode.
     */
    private Date selectedDate;
    private Context context;
    /**
     * Epoch milliseconds; zero or less means the dialog starts in now mode.
     */
    private long initialTime;

    static {
        dayFormat = new SimpleDateFormat("EEE dd MMM", App.getInstance().getResources().getConfiguration().locale);
        dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
    }

    public DateTimePickerDialog(Context context, long initialTime) {
        super(context);
        this.context = context;
        this.initialTime = initialTime;
    }

    private void initPickers() {
        // The days offered are the max pickup advance time in whole days. For example 259200 s gives
        // 3 days, from today up to two days ahead. A time under 86400 gives 0 days and a max value
        // of -1.
        int days = App.getInstance().getMaxPickupAdvanceTime() / 86400;
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(days - 1);
        String[] displayedValues = new String[days];

        // A value of -1 means the initial time's day is not among the offered days.
        int initialDayIndex = -1;
        int initialHour = 0;
        int initialMinute = 0;

        calendar = Calendar.getInstance();
        Calendar initialCal = Calendar.getInstance();
        initialCal.setTimeInMillis(initialTime);

        calendar.setTimeInMillis(DateUtils.getCurrentDate().getTime());
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);

        // Each pass labels day i and moves calendar one day ahead. Index 0 always shows the today
        // string, and later indexes use dayFormat in lower case.
        for (int i = 0; i < days; i++) {

            if (i == 0) {
                displayedValues[i] = getContext().getString(R.string.today);
            } else {
                displayedValues[i] = dayFormat.format(calendar.getTime()).toLowerCase();
            }

            // Compares year, month and day only, so any time on the same calendar day as
            // initialTime selects that index.
            if (calendar.get(Calendar.YEAR) == initialCal.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == initialCal.get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == initialCal.get(Calendar.DAY_OF_MONTH)) {
                initialDayIndex = i;
            }

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Steps back the days added in the loop, so calendar is again the current moment for
        // validate.
        calendar.add(Calendar.DAY_OF_MONTH, -days);

        dayPicker.setDisplayedValues(displayedValues);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);


        // A positive initialTime opens future mode. If its day falls outside the offered range,
        // the wheels start at today, hour 0, minute 0.
        if (initialTime > 0) {
            if (initialDayIndex >= 0) {
                initialHour = initialCal.get(Calendar.HOUR_OF_DAY);
                initialMinute = initialCal.get(Calendar.MINUTE);
            } else {
                initialHour = 0;
                initialMinute = 0;
                initialDayIndex = 0;
            }

            highlightView(futureView);
            unhighlightView(nowView);
            futurePickerFrame.setVisibility(View.VISIBLE);

        } else {
            // A non-positive initialTime opens now mode with the wheels preset to the current hour
            // and minute; the frame's visibility is left as the layout sets it.
            initialDayIndex = 0;
            initialHour = curHour;
            initialMinute = curMinute;
            highlightView(nowView);
            unhighlightView(futureView);
        }

        setPickerColor(dayPicker, context.getResources().getColor(R.color.text_main));
        setPickerColor(hourPicker, context.getResources().getColor(R.color.text_main));
        setPickerColor(minutePicker, context.getResources().getColor(R.color.text_main));

        dayPicker.setValue(initialDayIndex);
        hourPicker.setValue(initialHour);
        minutePicker.setValue(initialMinute);
    }

    /**
     * Returns true with selectedDate set, or false after showing a MessageDialog. On false the
     * dialog stays open, because the confirm handler dismisses only on success.
     */
    private boolean validate() {

        if (futurePickerFrame.getVisibility() == View.VISIBLE) {
            // Cloned so that calendar keeps its base moment across repeated confirm attempts.
            Calendar cal = (Calendar) calendar.clone();
            // The day index becomes an offset, so index 2 means two days after the base. The hour
            // and minute then replace the current ones, while seconds and milliseconds stay those
            // of the base moment.
            cal.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
            cal.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
            cal.set(Calendar.MINUTE, minutePicker.getValue());

            // the chosen hour does not exist on that day (e.g. skipped by a DST change)
            if (cal.get(Calendar.HOUR_OF_DAY) != hourPicker.getValue()) {
                new MessageDialog(getContext(), getContext().getString(R.string.future_date_nonexistent), null).show();
                return false;
            }

            long selectedTime = cal.getTimeInMillis();

            int dueTime = App.getInstance().getMinPickupAdvanceTime();
            // The earliest allowed time is now plus the min pickup advance time. For example, a
            // time of 1800 s gives 30 minutes ahead, and the error shows 30. The
            // multiplication is in int, unlike the max pickup advance time line that uses 1000L.
            long dueDate = DateUtils.getCurrentDate().getTime() + dueTime*1000;
            // The latest allowed time is the earliest one plus the maximum advance time. For
            // example, a minimum of 1800 s and a maximum of 259200 s accept any time from 30
            // minutes to 3 days and 30 minutes after now.
            long latestDate = dueDate + App.getInstance().getMaxPickupAdvanceTime() * 1000L;

            if (selectedTime < dueDate) {
                // The minutes in the message come from integer division by 60, so 90 s shows as 1.
                String err = String.format(getContext().getString(R.string.future_date_too_early), String.valueOf(dueTime/60));
                new MessageDialog(getContext(), err, null).show();
                return false;
            }

            if (selectedTime > latestDate) {
                new MessageDialog(getContext(), getContext().getString(R.string.future_date_too_late), null).show();
                return false;
            }

            selectedDate = new Date(selectedTime);

        } else {
            // In now mode the listener receives null as the selection.
            selectedDate = null;
        }

        return true;
    }

    /**
     * Marks the chosen option with the main background colour and the main text colour.
     */
    protected void highlightView(TextView view) {
        view.setBackgroundColor(getContext().getResources().getColor(R.color.main));
        view.setTextColor(getContext().getResources().getColor(R.color.text_main));
    }

    /**
     * Clears the background and uses the secondary text colour; it is paired with highlightView to
     * switch between now and future.
     */
    protected void unhighlightView(TextView view) {
        view.setTextColor(getContext().getResources().getColor(R.color.text_main_secondary));
        view.setBackgroundDrawable(null);
    }

    public void setListener(DateTimeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true once the first EditText child and the wheel paint are both coloured. Returns
     * false when no child is an EditText or every attempt throws. A reflection error is printed
     * and the loop moves on to the next child.
     */
    public boolean setPickerColor(final NumberPicker picker, final int color) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = picker.getChildAt(i);

            if (child instanceof EditText) {
                try {
                    // the selector wheel paint is private, so it is reached via reflection
                    Field selectorWheelPaintField = NumberPicker.class.getDeclaredField("x");
                    selectorWheelPaintField.setAccessible(true);

                    ((Paint) selectorWheelPaintField.get(picker)).setColor(color);

                    ((EditText) child).setTextColor(color);
                    picker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_picker);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        nowView = (TextView) findViewById(R.id.now_tv);
        futureView = (TextView) findViewById(R.id.future_tv);

        futurePickerFrame = findViewById(R.id.date_pick_frame);
        dayPicker = (NumberPicker) findViewById(R.id.day_picker);
        hourPicker = (NumberPicker) findViewById(R.id.hour_picker);
        minutePicker = (NumberPicker) findViewById(R.id.min_picker);

        Button button = (Button) findViewById(R.id.right_bottom_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener and dismiss run only when validate passes, so invalid input leaves
                // this dialog open under the error message.
                if (validate()) {
                    if (listener != null) {
                        listener.onDateSelected(selectedDate);
                    }
                    dismiss();
                }
            }
        });

        button = (Button) findViewById(R.id.left_bottom_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Switching to now hides the frame and calls onHide on each picker; validate then yields
        // null because the frame is GONE.
        nowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightView(nowView);
                unhighlightView(futureView);
                futurePickerFrame.setVisibility(View.GONE);
                dayPicker.onHide();
                hourPicker.onHide();
                minutePicker.onHide();
            }
        });

        // Switching to future only shows the frame; the wheels keep their earlier values.
        futureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightView(futureView);
                unhighlightView(nowView);
                futurePickerFrame.setVisibility(View.VISIBLE);
            }
        });

        // Must follow the findViewById calls, because initPickers uses every view and picker
        // assigned above.
        initPickers();

        // Without ASAP orders, now is unavailable and the dialog is forced into the future mode,
        // overriding what initPickers chose.
        if (!App.getInstance().isAsapOrderEnabled()) {
            nowView.setVisibility(View.GONE);
            highlightView(futureView);
            unhighlightView(nowView);
            futurePickerFrame.setVisibility(View.VISIBLE);
        }
    }

    public interface DateTimeListener {
        public void onDateSelected(Date booked);
    }
}
