/*
 * Edits the lock switch and card reader settings stored in the "switch_config" shared preferences,
 * then applies them by restarting the app. initViews loads each stored value into its row's text
 * view, and clicking a row opens a dialog to pick a serial port, enter an open delay, or choose a
 * card reader type or port for one of four slots. The delay and switch port are kept in fields,
 * but each card reader choice exists only as its TextView's text until save() reads it back, with
 * the unset label standing for no value. The right top bar button runs save(), which commits every
 * value at once, sets SwitchService.openDelay and then restarts the application.
 */
package com.quatavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatavan.R;
import com.quatavan.base.common.SerialPortDevice;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.lockSwitch.SwitchService;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.TopBarLinearLayout;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The activity is the click listener for the top bar and the two switch rows, which are routed
 * through onClick below, while each card reader row gets its own inner listener bound to one
 * TextView.
 */
public class PreferenceSetSwitchActivity extends BaseActivity
{
    private TopBarLinearLayout topBar;

    private LinearLayout openDelayLayout;
    private LinearLayout switchPortLayout;

    private TextView openDelayText;
    private TextView switchPortText;

    private LinearLayout cardReaderTypeLayout1;
    private LinearLayout cardReaderPortLayout1;
    private TextView cardReaderTypeText1;
    private TextView cardReaderPortText1;

    private LinearLayout cardReaderTypeLayout2;
    private LinearLayout cardReaderPortLayout2;
    private TextView cardReaderTypeText2;
    private TextView cardReaderPortText2;

    private LinearLayout cardReaderTypeLayout3;
    private LinearLayout cardReaderPortLayout3;
    private TextView cardReaderTypeText3;
    private TextView cardReaderPortText3;

    private LinearLayout cardReaderTypeLayout4;
    private LinearLayout cardReaderPortLayout4;
    private TextView cardReaderTypeText4;
    private TextView cardReaderPortText4;

    /**
     * Pending open delay in seconds; it starts at 0, is replaced by the stored value in initViews
     * and by the delay dialog, and only positive values are ever persisted.
     */
    private Integer openDelay = 0;

    /**
     * Holds the selected device's path, not its display label; it is the empty string when nothing
     * is stored, which save() treats as unset.
     */
    private String switchPort;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
    }

    /**
     * Binds the views and wires the listeners before filling the rows from preferences, so the
     * rows hold their stored values before any click can happen; each blank or missing value is
     * shown as the unset label.
     */
    private void initViews()
    {
        // 加载布局
        setContentView(R.layout.activity_preference_set_switch);

        //初始化View
        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_set_switch);

        switchPortLayout = (LinearLayout) findViewById(R.id.linear_preference_set_switch_port);
        openDelayLayout = (LinearLayout) findViewById(R.id.linear_preference_set_open_delay);

        switchPortText = (TextView) findViewById(R.id.text_preference_set_switch_port);
        openDelayText = (TextView) findViewById(R.id.text_preference_set_open_delay);

        cardReaderTypeLayout1 = (LinearLayout) findViewById(R.id.linear_preference_set_card_reader1);
        cardReaderPortLayout1 = (LinearLayout) findViewById(R.id.linear_preference_set_card_port1);

        cardReaderTypeLayout2 = (LinearLayout) findViewById(R.id.linear_preference_set_card_reader2);
        cardReaderPortLayout2 = (LinearLayout) findViewById(R.id.linear_preference_set_card_port2);

        cardReaderTypeLayout3 = (LinearLayout) findViewById(R.id.linear_preference_set_card_reader3);
        cardReaderPortLayout3 = (LinearLayout) findViewById(R.id.linear_preference_set_card_port3);

        cardReaderTypeLayout4 = (LinearLayout) findViewById(R.id.linear_preference_set_card_reader4);
        cardReaderPortLayout4 = (LinearLayout) findViewById(R.id.linear_preference_set_card_port4);

        cardReaderTypeText1 = (TextView) findViewById(R.id.text_preference_set_card_reader1);
        cardReaderPortText1 = (TextView) findViewById(R.id.text_preference_set_card_port1);

        cardReaderTypeText2 = (TextView) findViewById(R.id.text_preference_set_card_reader2);
        cardReaderPortText2 = (TextView) findViewById(R.id.text_preference_set_card_port2);

        cardReaderTypeText3 = (TextView) findViewById(R.id.text_preference_set_card_reader3);
        cardReaderPortText3 = (TextView) findViewById(R.id.text_preference_set_card_port3);

        cardReaderTypeText4 = (TextView) findViewById(R.id.text_preference_set_card_reader4);
        cardReaderPortText4 = (TextView) findViewById(R.id.text_preference_set_card_port4);

        // The top bar's left and right areas arrive in onClick as linear_common_top_bar_left and
        // linear_common_top_bar_right.
        topBar.setTopBarOnClickListener(this);

        switchPortLayout.setOnClickListener(this);
        openDelayLayout.setOnClickListener(this);

        // Each listener captures its own TextView, so one class serves all four slots, and that
        // TextView is the only place the slot's choice lives until save().
        cardReaderTypeLayout1.setOnClickListener(new CardReaderTypeOnClickListener(cardReaderTypeText1));
        cardReaderPortLayout1.setOnClickListener(new CardReaderPortOnClickListener(cardReaderPortText1));

        cardReaderTypeLayout2.setOnClickListener(new CardReaderTypeOnClickListener(cardReaderTypeText2));
        cardReaderPortLayout2.setOnClickListener(new CardReaderPortOnClickListener(cardReaderPortText2));

        cardReaderTypeLayout3.setOnClickListener(new CardReaderTypeOnClickListener(cardReaderTypeText3));
        cardReaderPortLayout3.setOnClickListener(new CardReaderPortOnClickListener(cardReaderPortText3));

        cardReaderTypeLayout4.setOnClickListener(new CardReaderTypeOnClickListener(cardReaderTypeText4));
        cardReaderPortLayout4.setOnClickListener(new CardReaderPortOnClickListener(cardReaderPortText4));

        // 读取设置数据
        SharedPreferences preferencesConfigSwitch = getSharedPreferences("switch_config", Context.MODE_PRIVATE);

        // A missing key reads as 0 and shows the unset label, because save() removes the key
        // whenever the delay is not positive.
        openDelay = preferencesConfigSwitch.getInt("open_delay", 0);
        if (openDelay > 0)
        {
            openDelayText.setText(openDelay + "秒");
        }
        else
        {
            openDelayText.setText(R.string.unset);
        }

        // The stored value is the device path written by the port picker and is shown as it is.
        switchPort = preferencesConfigSwitch.getString("switch_port", "");
        if(!StringUtils.isBlank(switchPort))
        {
            switchPortText.setText(switchPort);
        }
        else
        {
            switchPortText.setText(R.string.unset);
        }

        // The card reader values are displayed verbatim; a blank one shows the unset label, which
        // save() later recognizes and does not store.
        String cardReaderType1 = preferencesConfigSwitch.getString("card_reader_type1", "");
        if (!StringUtils.isBlank(cardReaderType1))
        {
            cardReaderTypeText1.setText(cardReaderType1);
        }
        else
        {
            cardReaderTypeText1.setText(R.string.unset);
        }

        String cardReaderPort1 = preferencesConfigSwitch.getString("card_reader_port1", "");
        if (!StringUtils.isBlank(cardReaderPort1))
        {
            cardReaderPortText1.setText(cardReaderPort1);
        }
        else
        {
            cardReaderPortText1.setText(R.string.unset);
        }

        String cardReaderType2 = preferencesConfigSwitch.getString("card_reader_type2", "");
        if (!StringUtils.isBlank(cardReaderType2))
        {
            cardReaderTypeText2.setText(cardReaderType2);
        }
        else
        {
            cardReaderTypeText2.setText(R.string.unset);
        }

        String cardReaderPort2 = preferencesConfigSwitch.getString("card_reader_port2", "");
        if (!StringUtils.isBlank(cardReaderPort2))
        {
            cardReaderPortText2.setText(cardReaderPort2);
        }
        else
        {
            cardReaderPortText2.setText(R.string.unset);
        }

        String cardReaderType3 = preferencesConfigSwitch.getString("card_reader_type3", "");
        if (!StringUtils.isBlank(cardReaderType3))
        {
            cardReaderTypeText3.setText(cardReaderType3);
        }
        else
        {
            cardReaderTypeText3.setText(R.string.unset);
        }

        String cardReaderPort3 = preferencesConfigSwitch.getString("card_reader_port3", "");
        if (!StringUtils.isBlank(cardReaderPort3))
        {
            cardReaderPortText3.setText(cardReaderPort3);
        }
        else
        {
            cardReaderPortText3.setText(R.string.unset);
        }

        String cardReaderType4 = preferencesConfigSwitch.getString("card_reader_type4", "");
        if (!StringUtils.isBlank(cardReaderType4))
        {
            cardReaderTypeText4.setText(cardReaderType4);
        }
        else
        {
            cardReaderTypeText4.setText(R.string.unset);
        }

        String cardReaderPort4 = preferencesConfigSwitch.getString("card_reader_port4", "");
        if (!StringUtils.isBlank(cardReaderPort4))
        {
            cardReaderPortText4.setText(cardReaderPort4);
        }
        else
        {
            cardReaderPortText4.setText(R.string.unset);
        }
    }

    /**
     * Handles the top bar buttons and the two switch rows; card reader rows never reach here
     * because they have their own listeners.
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        switch (view.getId())
        {
            case R.id.linear_common_top_bar_left:
                // Leaving without saving drops every pending choice, since nothing has been
                // written to preferences yet.
                finish();
                break;
            case R.id.linear_common_top_bar_right:
                // save() commits synchronously before finish and the restart, so the restarted
                // application reads the new values.
                save();
                finish();
                QuatavanApplication.getInstance().restartApplication();
                break;
            case R.id.linear_preference_set_switch_port:
                // The device list may be null or empty; the dialog then shows no rows, and
                // switchPort keeps its value because no item can be clicked.
                final List<SerialPortDevice> devices = BoardService.getBoardApi().listSerialPortDevices();
                List<String> ports = new LinkedList<>();
                // The value -1 leaves no row preselected. If several devices share the stored
                // path, the last one wins because the loop does not stop. For example, with paths
                // A and B and B stored, selectedIndex becomes 1.
                int selectedIndex = -1;
                if (devices != null && devices.size() > 0)
                {
                    int index = 0;
                    for (SerialPortDevice device : devices)
                    {
                        // Labels are built in the same order as devices, so the index the dialog
                        // reports maps straight back to a device.
                        ports.add(device.getName() + "(" + device.getPath() + ")");
                        if (device.getPath().equals(switchPort))
                        {
                            selectedIndex = index;
                        }
                        index++;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_switch_port_title)
                        .setSingleChoiceItems(ports.toArray(new String[ports.size()]), selectedIndex, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the path is kept, in memory, until save(). This list has no
                                // unset entry, so once a port is chosen this dialog cannot clear
                                // it.
                                PreferenceSetSwitchActivity.this.switchPort = devices.get(which).getPath();
                                switchPortText.setText(switchPort);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.cancel();
                            }
                        })
                        .show();
                break;
            case R.id.linear_preference_set_open_delay:
                final EditText editText = new EditText(PreferenceSetSwitchActivity.this);
                // The field is pre-filled with the current delay, which is "0" when the delay is
                // unset.
                editText.setText("" + openDelay);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.preference_set_open_delay_title)
                        .setView(editText)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                String openDelayRaw = editText.getText().toString();
                                // Both checks are needed. "abc" fails isNumeric. "0" passes
                                // isNumeric but gives 0. "99999999999" passes isNumeric, but toInt
                                // overflows and returns the default 0, so it is rejected too. Only
                                // an input like "12" reaches Integer.valueOf, which then cannot
                                // throw.
                                if (StringUtils.isNumeric(openDelayRaw) && NumberUtils.toInt(openDelayRaw, 0) > 0)
                                {
                                    openDelay = Integer.valueOf(openDelayRaw);
                                    openDelayText.setText(openDelay + "秒");
                                    // 使弹窗可以关闭
                                    closeDialog(dialogInterface, true);
                                }
                                else
                                {
                                    // The dialog is kept open after the error toast so the user
                                    // can correct the input in place.
                                    Toast.makeText(PreferenceSetSwitchActivity.this, R.string.format_error, Toast.LENGTH_LONG).show();
                                    // 阻止弹窗关闭
                                    closeDialog(dialogInterface, false);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Cancel resets the flag to true because an earlier rejected entry
                                // may have left it false, and the dialog could not close
                                // otherwise.
                                closeDialog(dialogInterface, true);
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the field named mShowing on the superclass of the dialog's runtime class and writes
     * the flag into it. Any failure, such as a missing field or denied access, is swallowed and
     * leaves the flag unchanged, so the dialog keeps its default closing behaviour.
     */
    private void closeDialog(DialogInterface dialog, boolean isClose)
    {
        try
        {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 设为true时弹窗可以关闭，设为false则阻止弹窗关闭
            field.set(dialog, isClose);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Every setting goes into one editor and is either put or removed, and a single commit at the
     * end writes them together. A key is removed only if it is present.
     */
    private void save()
    {
        SharedPreferences preferencesConfigSwitch = getSharedPreferences("switch_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorConfigSwitch = preferencesConfigSwitch.edit();

        // For example, a delay of 5 stores 5 and sets SwitchService.openDelay to 5000; the 1000L
        // makes the product a long.
        if (openDelay != null && openDelay > 0)
        {
            editorConfigSwitch.putInt("open_delay", openDelay);
            // 设置开锁延迟时间
            SwitchService.openDelay = openDelay * 1000L;
        }
        else
        {
            // A delay that is not positive only clears the stored key and leaves
            // SwitchService.openDelay as it was.
            if (preferencesConfigSwitch.contains("open_delay"))
            {
                editorConfigSwitch.remove("open_delay");
            }
        }

        // An empty switchPort, which is what initViews reads when the key is missing, removes the
        // key again.
        if(!StringUtils.isBlank(switchPort))
        {
            editorConfigSwitch.putString("switch_port", switchPort);
        }
        else
        {
            if (preferencesConfigSwitch.contains("switch_port"))
            {
                editorConfigSwitch.remove("switch_port");
            }
        }

        // Card reader values are read back from the TextViews. The comparison with the unset
        // resource string keeps the placeholder, including the unset entry picked in the port
        // dialog, from being stored as a real value.
        String cardReaderType1 = cardReaderTypeText1.getText().toString();
        if (!StringUtils.isBlank(cardReaderType1) && !getResources().getString(R.string.unset).equals(cardReaderType1))
        {
            editorConfigSwitch.putString("card_reader_type1", cardReaderType1);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_type1"))
            {
                editorConfigSwitch.remove("card_reader_type1");
            }
        }
        // Same rule as the type above: a blank value or the unset label removes the key.
        String cardReaderPort1 = cardReaderPortText1.getText().toString();
        if (!StringUtils.isBlank(cardReaderPort1) && !getResources().getString(R.string.unset).equals(cardReaderPort1))
        {
            editorConfigSwitch.putString("card_reader_port1", cardReaderPort1);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_port1"))
            {
                editorConfigSwitch.remove("card_reader_port1");
            }
        }

        // Slot 2 follows the same put-or-remove rule as slot 1.
        String cardReaderType2 = cardReaderTypeText2.getText().toString();
        if (!StringUtils.isBlank(cardReaderType2) && !getResources().getString(R.string.unset).equals(cardReaderType2))
        {
            editorConfigSwitch.putString("card_reader_type2", cardReaderType2);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_type2"))
            {
                editorConfigSwitch.remove("card_reader_type2");
            }
        }
        String cardReaderPort2 = cardReaderPortText2.getText().toString();
        if (!StringUtils.isBlank(cardReaderPort2) && !getResources().getString(R.string.unset).equals(cardReaderPort2))
        {
            editorConfigSwitch.putString("card_reader_port2", cardReaderPort2);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_port2"))
            {
                editorConfigSwitch.remove("card_reader_port2");
            }
        }

        // Slot 3 follows the same put-or-remove rule as slot 1.
        String cardReaderType3 = cardReaderTypeText3.getText().toString();
        if (!StringUtils.isBlank(cardReaderType3) && !getResources().getString(R.string.unset).equals(cardReaderType3))
        {
            editorConfigSwitch.putString("card_reader_type3", cardReaderType3);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_type3"))
            {
                editorConfigSwitch.remove("card_reader_type3");
            }
        }
        String cardReaderPort3 = cardReaderPortText3.getText().toString();
        if (!StringUtils.isBlank(cardReaderPort3) && !getResources().getString(R.string.unset).equals(cardReaderPort3))
        {
            editorConfigSwitch.putString("card_reader_port3", cardReaderPort3);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_port3"))
            {
                editorConfigSwitch.remove("card_reader_port3");
            }
        }

        // Slot 4 follows the same put-or-remove rule as slot 1.
        String cardReaderType4 = cardReaderTypeText4.getText().toString();
        if (!StringUtils.isBlank(cardReaderType4) && !getResources().getString(R.string.unset).equals(cardReaderType4))
        {
            editorConfigSwitch.putString("card_reader_type4", cardReaderType4);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_type4"))
            {
                editorConfigSwitch.remove("card_reader_type4");
            }
        }
        String cardReaderPort4 = cardReaderPortText4.getText().toString();
        if (!StringUtils.isBlank(cardReaderPort4) && !getResources().getString(R.string.unset).equals(cardReaderPort4))
        {
            editorConfigSwitch.putString("card_reader_port4", cardReaderPort4);
        }
        else
        {
            if (preferencesConfigSwitch.contains("card_reader_port4"))
            {
                editorConfigSwitch.remove("card_reader_port4");
            }
        }

        // 保存
        if (editorConfigSwitch.commit())
        {
            // commit() writes synchronously and reports success as a boolean. On failure only a
            // toast is shown, and onClick still finishes the activity and restarts the
            // application.
            Toast.makeText(PreferenceSetSwitchActivity.this, R.string.save_success, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(PreferenceSetSwitchActivity.this, R.string.save_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a single-choice list of card reader types from a string array resource and writes the
     * chosen type into the TextView given at construction.
     */
    private class CardReaderTypeOnClickListener implements View.OnClickListener
    {
        private TextView textView;

        public CardReaderTypeOnClickListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View view) {
            // 加载读卡器类型列表
            final String[] types = getResources().getStringArray(R.array.array_card_reader_types);
            // The current text decides which row is preselected. The unset label matches no entry
            // unless the array contains it, and then no row is selected.
            final String type = textView.getText().toString();
            int selectedIndex = -1;
            // The loop does not stop at a match, so a type listed twice preselects its last
            // occurrence.
            if (types != null && types.length > 0)
            {
                int index = 0;
                for (String s : types)
                {
                    if (s.equals(type))
                    {
                        selectedIndex = index;
                    }
                    index++;
                }
            }
            new AlertDialog.Builder(PreferenceSetSwitchActivity.this)
                    .setTitle(R.string.preference_set_card_type)
                    .setSingleChoiceItems(types, selectedIndex, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The choice goes only into the TextView; save() picks it up from
                            // there.
                            String type = types[which];
                            textView.setText(type);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Cancelling leaves the TextView, and so the slot's value, unchanged.
                            dialogInterface.cancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens a port list for one card reader slot. Unlike the switch port picker, this list ends
     * with an entry that clears the slot.
     */
    private class CardReaderPortOnClickListener implements View.OnClickListener
    {
        private TextView textView;

        public CardReaderPortOnClickListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View view) {
            // The board devices are copied into a local list so the extra entry is added there
            // rather than to the list that was returned.
            final List<SerialPortDevice> boardDevices = BoardService.getBoardApi().listSerialPortDevices();
            final List<SerialPortDevice> devices = new LinkedList<>();
            if (boardDevices != null)
            {
                devices.addAll(boardDevices);
            }
            // The extra device uses the unset label as both name and path, so its row reads
            // "label(label)". Picking it writes the unset label into the TextView, and save() then
            // removes the key. For example, two board devices give three rows, and index 2 clears
            // the slot.
            devices.add(new SerialPortDevice(getResources().getString(R.string.unset), getResources().getString(R.string.unset)));
            List<String> ports = new LinkedList<>();
            final String port = textView.getText().toString();
            int selectedIndex = -1;
            // The list always holds at least the unset entry, so this branch always runs.
            if (devices != null && devices.size() > 0)
            {
                int index = 0;
                for (SerialPortDevice device : devices)
                {
                    ports.add(device.getName() + "(" + device.getPath() + ")");
                    // Preselection matches on the path, so a slot showing the unset label
                    // preselects the final row.
                    if (device.getPath().equals(port))
                    {
                        selectedIndex = index;
                    }
                    index++;
                }
            }
            new AlertDialog.Builder(PreferenceSetSwitchActivity.this)
                    .setTitle(R.string.preference_set_card_port)
                    .setSingleChoiceItems(ports.toArray(new String[ports.size()]), selectedIndex, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The dialog index maps back to devices because the labels were built
                            // in the same order, and the unset entry is the last one in both
                            // lists.
                            String port = devices.get(which).getPath();
                            textView.setText(port);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling keeps the slot's current text and therefore its value.
                            dialogInterface.cancel();
                        }
                    })
                    .show();
        }
    }
}
