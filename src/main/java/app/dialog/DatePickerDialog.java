/*
 * Lets the user pick a calendar date with three number wheels and returns it through an optional
 * listener. initPickers sets the wheel ranges, colours and starting values from the given date or
 * the current one. Then updateDayRange shrinks the day wheel to the chosen month's length. Every
 * wheel change calls updateDayRange again, so day, month and year keep forming a real date. On
 * confirm, buildCalendar combines the wheels into a Calendar whose time of day is taken from the
 * moment of the call.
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

import app.geo.DateUtils;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.NumberPicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialog extends Dialog {
    /**
     * May be null; initPickers then starts from DateUtils.getCurrentDate().
     */
    private Date initialDate;
    private TextView titleView;
    private NumberPicker dayPicker;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private DateListener listener;
    private String title;
    /**
     * Kept for reading colour resources in initPickers.
     */
    private Context context;

    public DatePickerDialog(Context context, Date initialDate, String title) {
        super(context);
        this.context = context;
        this.initialDate = initialDate;
        this.title = title;
    }

    /**
     * The time of day is not reset, so the returned Date carries the hour, minute and second at
     * which confirm was pressed.
     */
    private Date getSelectedDate() {
        return new Date(buildCalendar().getTimeInMillis());
    }

    /**
     * Starts from the current moment and overwrites day, month and year. A lenient Calendar
     * resolves the fields only when read, so day 31 with month index 3 (April) would become May 1.
     * updateDayRange clamps the day wheel so that this does not happen on confirm.
     */
    private Calendar buildCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        // The month wheel counts from 1 and Calendar.MONTH from 0: a wheel value of 3 becomes 2,
        // which is March.
        cal.set(Calendar.MONTH, monthPicker.getValue() - 1);
        cal.set(Calendar.YEAR, yearPicker.getValue());

        return cal;
    }

    /**
     * The day wheel starts at 1 to 31 here and is narrowed later by updateDayRange; the month
     * wheel is 1 to 12, and the year wheel has fixed bounds.
     */
    private void initPickers() {
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        yearPicker.setMinValue(2010);
        yearPicker.setMaxValue(2030);

        Calendar initialCal = Calendar.getInstance();
        if (initialDate != null) {
            initialCal.setTimeInMillis(initialDate.getTime());
        } else {
            initialCal.setTimeInMillis(DateUtils.getCurrentDate().getTime());
        }

        setPickerColor(dayPicker, context.getResources().getColor(R.color.text_main));
        setPickerColor(monthPicker, context.getResources().getColor(R.color.text_main));
        setPickerColor(yearPicker, context.getResources().getColor(R.color.text_main));

        // Calendar.MONTH counts from 0, so one is added to match the month wheel, which counts
        // from 1.
        dayPicker.setValue(initialCal.get(Calendar.DAY_OF_MONTH));
        monthPicker.setValue(initialCal.get(Calendar.MONTH) + 1);
        yearPicker.setValue(initialCal.get(Calendar.YEAR));

        // Runs after the values are set, so the day wheel's maximum matches the initial month,
        // such as 29 for February of a leap year.
        updateDayRange();
    }

    /**
     * Reads all three wheels through buildCalendar, so it can only run once the pickers are
     * assigned. It is called from initPickers and from each wheel's change listener.
     */
    private void updateDayRange() {
        Calendar cal = buildCalendar();
        // use the first day so an out-of-range day does not roll into the next month
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // getActualMaximum gives the month's length: 30 for April, and 28 or 29 for February.
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The value is lowered before the maximum changes, so the wheel never holds a day above
        // its new bound. For example, day 31 followed by a switch to month 6 leaves day 30.
        if (dayPicker.getValue() > maxDay) {
            dayPicker.setValue(maxDay);
        }

        // Also raises the bound again, for example back to 31 when moving from February to March.
        dayPicker.setMaxValue(maxDay);
    }

    public void setListener(DateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true once the first EditText child and the wheel paint are both coloured. Returns
     * false when no child is an EditText or every attempt throws. A reflection error is printed
     * and the loop moves on to the next child.
     */
    public boolean setPickerColor(final NumberPicker picker, final int color) {
        int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);

            if (child instanceof EditText) {
                try {
                    // the selector wheel paint is private, so it is reached via reflection
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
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
        setContentView(R.layout.dialog_date_picker_new);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dialog_background));

        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText(title);

        dayPicker = (NumberPicker) findViewById(R.id.day_picker);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        });

        monthPicker = (NumberPicker) findViewById(R.id.month_picker);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        });

        yearPicker = (NumberPicker) findViewById(R.id.year_picker);
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        });

        // Confirm passes the wheels' date to the listener, if one is set, and dismisses in either
        // case.
        Button button = (Button) findViewById(R.id.right_bottom_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDateSelected(getSelectedDate());
                }
                dismiss();
            }
        });

        button = (Button) findViewById(R.id.left_bottom_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Runs last, after all three pickers are found, because initPickers and updateDayRange
        // dereference them.
        initPickers();
    }

    public interface DateListener {
        public void onDateSelected(Date date);
    }
}
