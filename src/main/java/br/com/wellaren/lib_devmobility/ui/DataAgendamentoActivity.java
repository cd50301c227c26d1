/*
 * Picks the date and time of a scheduled trip. The pickers start at the Date passed as
 * EXTRA_DATA_AGENDAMENTO, or at the current time when none is given. The button returns the picked
 * moment as a Date under that same key with RESULT_OK. The lower bound applies only to the date
 * picker.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time of a scheduled trip: starts at EXTRA_DATA_AGENDAMENTO, when given, and returns
 * the chosen one under the same key.
 */
public class DataAgendamentoActivity extends BaseActivity {

    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_agendamento);
        datePicker = findViewById(R.id.data_agendamento_date);
        timePicker = findViewById(R.id.data_agendamento_time);

        Calendar calendar = Calendar.getInstance();
        Date date = (Date) getIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
        if (date != null) {
            calendar.setTime(date);
        }
        // Days before today cannot be picked. The one-second margin keeps the minimum strictly
        // earlier than the current time, so today stays selectable.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // 24-hour mode matches Calendar.HOUR_OF_DAY, 0 to 23, which is what feeds the hour below.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        findViewById(R.id.data_agendamento_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar is built from the pickers with seconds and milliseconds zeroed.
                // For example, a pick of 14:30 returns exactly 14:30:00.000 in the device's time
                // zone, with the month kept 0-based on both sides.
                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                calendar.set(Calendar.MILLISECOND, 0);
                setResult(RESULT_OK, new Intent().putExtra("EXTRA_DATA_AGENDAMENTO", calendar.getTime()));
                finish();
            }
        });
    }

    @Override
    protected void onPause_onDestroy() {
    }
}
