/*
 * Runs up to four card readers configured in shared preferences and rebroadcasts each card number
 * they read. The start action builds readers from the "switch_config" slots into readerMap and
 * starts each with the listener set in onCreate. The stop action stops and discards them, so the
 * next start rebuilds from the current settings. The listener turns each reading into a local
 * broadcast with the number under NFCModule_DATA, and onCreate stores the instance in a static
 * field for getInstance.
 */
package com.quatavan.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.CardReader;
import com.quatavan.support.CardReaderFactory;
import com.quatavan.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class NFCService extends BaseService {
    private static final String TAG = "NFCService";

    /**
     * Keyed by reader type and port joined together, so two slots with the same pair share one
     * entry.
     */
    private Map<String, CardReader> readerMap = new HashMap<String, CardReader>();

    public static final String START_NFCModule_ACTION = "startNFCModule";
    public static final String STOP_NFCModule_ACTION = "stopNFCModule";
    public static final String NFCModule_DATA = "nFCModuleData";

    /**
     * A fixed pool of 20 threads, created when the class loads and shared through this public
     * static field.
     */
    public static final ExecutorService nfcThreadPool = Executors.newFixedThreadPool(20);
    private static NFCService instance;
    private NFCListener listener;

    public NFCService() {
        super("NFCService");
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static NFCService getInstance() {
        if (instance == null) {
            return null;
        }

        return instance;
    }

    private void setListener(NFCListener nfcListener) {
        this.listener = nfcListener;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "NFC服务初始化成功");
        super.onCreate();
        instance = this;
        // The same listener is passed to every reader, so readings from all ports come out as the
        // same broadcast.
        setListener(new NFCListener() {

            @Override
            public void onReceivedData(String date) {
                sendNFCListenerAction(date);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        Log.i(TAG, "NFC服务接收指令:" + intent.getAction());
        switch (intent.getAction()) {
            case START_NFCModule_ACTION: {
                Log.i(TAG, "开启NFC读卡");
                startNFCModule();
                break;
            }
            case STOP_NFCModule_ACTION: {
                Log.i(TAG, "关闭NFC读卡");
                stopNFCModule();
                break;
            }
            default:
        }
    }

    private void startNFCModule() {
        // Readers are built only when none are held, so repeated start intents just log each
        // reader's port and state.
        if (readerMap.size() == 0) {
            Log.i(TAG, "startNFCModule");

            SharedPreferences preferences = QuatavanApplication.getInstance()
                    .getSharedPreferences("switch_config", Context.MODE_PRIVATE);
            // Reads slots 1 to 4; an unset type or port defaults to empty and that slot is
            // skipped.
            addCardReader(preferences.getString("card_reader_type1", ""),
                    preferences.getString("card_reader_port1", ""));
            addCardReader(preferences.getString("card_reader_type2", ""),
                    preferences.getString("card_reader_port2", ""));
            addCardReader(preferences.getString("card_reader_type3", ""),
                    preferences.getString("card_reader_port3", ""));
            addCardReader(preferences.getString("card_reader_type4", ""),
                    preferences.getString("card_reader_port4", ""));

            Set<Map.Entry<String, CardReader>> entrySet = readerMap.entrySet();
            for (Map.Entry<String, CardReader> entry : entrySet) {
                entry.getValue().start(listener);
            }
        } else {
            for (Map.Entry<String, CardReader> entry : readerMap.entrySet()) {
                LogUtil.i(TAG, "CardReader." + entry.getValue().getReadPort() + " is running: "
                        + entry.getValue().isRunning());
            }
        }
    }

    private void addCardReader(String reader, String port) {
        // A slot needs both a type and a port; blank or whitespace-only values leave it out.
        if (StringUtils.isBlank(reader) || StringUtils.isBlank(port)) {
            return;
        }

        CardReader cardReader = CardReaderFactory.create(reader, port);
        // A null factory result, such as an unknown type, is skipped rather than stored.
        if (cardReader != null) {
            // For type "A" and port "/dev/ttyS1" the key is "A/dev/ttyS1".
            readerMap.put(reader + port, cardReader);
        }
    }

    private void createCardReader(String reader, String port) {
        if (StringUtils.isBlank(reader) || StringUtils.isBlank(port)) {
            return;
        }

        CardReader cardReader = CardReaderFactory.create(reader, port);
        if (cardReader != null) {
            readerMap.put(reader + port, cardReader);
        }
    }

    private void stopNFCModule() {
        Set<Map.Entry<String, CardReader>> entrySet = readerMap.entrySet();
        for (Map.Entry<String, CardReader> entry : entrySet) {
            entry.getValue().stop();
        }
        // Emptying the map lets the next start rebuild readers from the current preferences.
        readerMap.clear();
    }

    private void sendNFCListenerAction(String cardNumber) {
        LogUtil.d(TAG, "sendNFCListenerAction:" + cardNumber);
        Intent localIntent = new Intent();
        localIntent.putExtra(NFCService.NFCModule_DATA, cardNumber);
        // Receivers get the card number under NFCModule_DATA.
        localIntent.setAction("QUATAVAN_NFC_LISTENER_ACTION");
        sendLocalBroadcast(localIntent);
    }

    public interface NFCListener {
        void onReceivedData(String data);
    }
}
