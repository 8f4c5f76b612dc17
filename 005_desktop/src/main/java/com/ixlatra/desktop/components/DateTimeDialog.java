/*
 * Lets the user pick a date on a calendar widget and a time of day in hours and minutes, starting
 * from a given instant. createControls builds both pickers, seeds them from timeInMillis and
 * registers the dialog as listener of the OK/cancel row. A submit merges the picked day and time
 * into result and closes; a cancel sets result to 0 and closes. A caller reads getResult once the
 * dialog has closed, treating 0 as no selection.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DateTimeDialog extends CPDialog implements FormEvent.Listener {

    /**
     * Used only in createControls, to set both pickers to the starting instant.
     */
    private final long timeInMillis;

    private DateTime date;
    private DateTime time;
    private SubmitForm submitForm;

    /**
     * Stays 0 until a submit, and a cancel sets it back to 0, so callers cannot tell a cancel from
     * never submitting.
     */
    private long result = 0;

    public DateTimeDialog(Shell parent, long timeInMillis) {
        this(parent, null, timeInMillis);
    }

    public DateTimeDialog(Shell parent, String id, long timeInMillis) {
        super(parent, id);
        this.timeInMillis = timeInMillis;
    }

    public long getResult() {
        return this.result;
    }

    @Override
    public void createControls(AppComposite datetime) {
        CPGridFormBuilder form = new CPGridFormBuilder(datetime);
        form.createLabel("message");
        date = new DateTime(datetime, SWT.CALENDAR);
        time = new DateTime(datetime, SWT.TIME | SWT.SHORT | SWT.BORDER);
        form.layout(date).align(SWT.CENTER, -1);
        form.layout(time).align(SWT.CENTER, -1);
        form.skip();
        this.submitForm = form.createSubmitRow("button.ok", SubmitForm.CancelMode.CANCEL);
        // Routes the submit row's events to the handleEvent overloads below.
        this.submitForm.addListeners(this);

        // One Calendar in the default time zone feeds both widgets, so the day and the time come
        // from the same instant.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        SWTUtil.setDateTime(date, c);
        SWTUtil.setDateTime(time, c);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        Calendar c = Calendar.getInstance();
        // Year, month and day come from the calendar widget and hours and minutes from the time
        // widget, with seconds forced to 0; a picked time of 14:37 gives 14:37:00 on the picked
        // day, whatever seconds the start instant had.
        c.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), 0);
        // set(...) leaves MILLISECOND at the value taken from the current time, so without this
        // line the result would carry stray milliseconds.
        c.set(Calendar.MILLISECOND, 0);
        this.result = c.getTimeInMillis();
        close();
    }

    /**
     * Edits are not checked; only submit and cancel change the result.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        this.result = 0;
        close();
    }

    /**
     * Demo: a button opens the dialog at the current time and shows the result in a label.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        Button b = form.createButton("Show");
        final Label l = form.createLabel();
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DateTimeDialog dialog = new DateTimeDialog(app.getShell(), "DateTimeDialog", Time.getNowInMillis());
                dialog.open();
                long value = dialog.getResult();
                String datetime;
                if (value > 0) {
                    Date date = new Date(value);
                    int hour = Time.getHourOfDay(date);
                    int min = Time.getMinute(date);
                    // A result of exactly 23:59 is shown as a date only in medium style; any other
                    // time also shows a short time.
                    if (hour == 23 && min == 59) {
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        datetime = dateFormat.format(date);
                    } else {
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        datetime = dateFormat.format(date);
                    }
                } else {
                    // A cancelled dialog clears the label.
                    datetime = "";
                }
                l.setText(datetime);
                app.layout(true, true);
            }
        });
        app.run();
    }

}
