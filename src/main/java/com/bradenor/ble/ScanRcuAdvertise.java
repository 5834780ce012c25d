/*
 * Listens for BLE advertisements and picks out a manufacturer-specific block with company
 * identifier 639, whose payload is a sequence of length-type-value records carrying a device type,
 * a PID-VID model number, a version and a MAC address. Below Lollipop, startScanning runs the
 * legacy adapter scan, which hands the raw advertising record to onLeScanResult. From Lollipop on
 * it uses the BluetoothLeScanner API, whose ScanRecord already isolates the company payload. Both
 * routes end in parseManufacturerData, which copies a matching advertisement into the public
 * fields and announces it through onScanningFound. The stopped flag, set by stopScanning and
 * cleared by startScanning, makes late results be ignored.
 */
package com.bradenor.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ScanRcuAdvertise implements IScanRcu {

    private final String logTag = "ScanRcuAdvertise";
    public String rcuModelNumber;   // "PID-VID"
    public String rcuVersionString = "";   // "alpha.beta.gamma"
    /**
     * Version packed as alpha in bits 24-31, beta in bits 16-23 and gamma in the low 16 bits; 0
     * until a device is reported.
     */
    public int rcuVersion = 0;
    int rcuType = -1;
    String rcuMacAddress = "";
    /**
     * Set by stopScanning and cleared by startScanning; while true, parseManufacturerData drops
     * every result, including ones the stack delivers after stopping.
     */
    private Boolean stopped = false;

    /**
     * Below Lollipop, a non-null bluetoothAdapter marks a running legacy scan and leCallback is
     * the listener handed back to stopLeScan; from Lollipop on, a non-null leScanner marks a
     * running scan with scanCallback as its listener. stopScanning clears all four.
     */
    private BluetoothAdapter.LeScanCallback leCallback = null;
    private ScanCallback scanCallback = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;

    public ScanRcuAdvertise() {
        rcuModelNumber = "";
    }

    /**
     * Walks the raw advertising record as AD structures of a length byte, a type byte and length-1
     * data bytes. It passes the data of the first manufacturer-specific structure with company 639
     * to parseManufacturerData; records without one are ignored.
     */
    private void onLeScanResult(BluetoothDevice rcuDevice, int rssi, byte[] scanRecord) {

        ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Fewer than two bytes cannot hold a length and a type, so the walk ends there.
        while(buffer.remaining() >= 2)
        {
            int length = 0xFF & buffer.get();
            int nextStart = buffer.position() + length;
            // A zero length marks the padding after the last structure, and a length past the
            // buffer end means a truncated record; both end the walk.
            if (length < 1 || nextStart > buffer.limit()) {
                break;
            }
            int type = 0xFF & buffer.get();

            switch (type) {
                case 0xFF:
                    // The length covers the type byte and the two little-endian company bytes, so
                    // at least 3 is needed before reading the company; the payload is length-3
                    // bytes, e.g. a length of 9 leaves 6 payload bytes.
                    if (length < 3) {
                        break;
                    }
                    int company = 0xFFFF & buffer.getShort();
                    if (company == 639) {
                        byte[] manufacturerData = new byte[length-3];
                        buffer.get(manufacturerData);
                        parseManufacturerData(rcuDevice, manufacturerData);
                        // Only the first matching structure is used; later ones are not looked at.
                        return;
                    }
                    break;
            }
            // Jumps to the next structure whatever was read, so unhandled types and other
            // companies' data are skipped by their declared length.
            buffer.position(nextStart);
        }
    }

    @SuppressLint("DefaultLocale")
    private void parseManufacturerData(BluetoothDevice rcuDevice, byte[] manufacturerData) {

        if (stopped) {
            return;
        }

        if(manufacturerData==null){
            return;
        }

        ByteBuffer maBuf = ByteBuffer.wrap(manufacturerData);
        maBuf.order(ByteOrder.LITTLE_ENDIAN);

        int rcuT = -1;
        String rcuN = "";
        String rcuMac = "";
        int rcuVersion = 0;
        int nextStart = 0;
        String rcuVstring = "";

        // Each record is a length byte counting the type byte plus the value, then the type byte,
        // then the value; two bytes are needed for length and type.
        while (maBuf.remaining()>=2) {
            int packetlen = 0xFF & maBuf.get();
            nextStart = maBuf.position() + packetlen;
            int type = maBuf.get();
            // A record reaching past the end stops parsing; records parsed before it still count
            // toward the check below.
            if (nextStart < 1 || nextStart > maBuf.limit()) {
                Log.e(logTag, "ERROR global len");
                break;
            }
            switch (type) {
                case 0x02:
                    // uint8 device type
                    if (packetlen != 2) { Log.e(logTag, "ERROR len"); }
                    else {
                        rcuT = 0xFF & maBuf.get();
                    }

                    break;
                case 0x01:
                    // model number
                    //    uint16 PID
                    //    uint16 VID
                    if (packetlen != 5) { Log.e(logTag, "ERROR len"); }
                    else {
                        // Both are read little-endian and rendered in decimal, PID padded to four
                        // digits and VID to three: PID 12 and VID 7 give "0012-007".
                        int pid = 0xFFFF & maBuf.getShort();
                        int vid = 0xFFFF & maBuf.getShort();

                        String PID = String.format("%04d", pid);
                        String VID = String.format("%03d", vid);

                        rcuN = PID + "-" + VID;
                    }
                    break;
                case 0x03:
                    // version
                    //    uint8 alpha
                    //    uint8 beta
                    //    uint16 gamma
                    if (packetlen != 5) { Log.e(logTag, "ERROR len"); }
                    else {
                        int alpha = 0xFF & maBuf.get();
                        int beta = 0xFF & maBuf.get();
                        int gamma = 0xFFFF & maBuf.getShort();
                        // E.g. alpha 1, beta 2, gamma 3 gives 0x01020003 (16908291) and the string
                        // "1.2.3".
                        rcuVersion = alpha<<24 | beta<<16 | gamma;
                        rcuVstring = alpha + "." + beta + "." + gamma;
                    }
                    break;
                case 0x04:
                    // uint8 mac[6]
                    if (packetlen != 7) { Log.e(logTag, "ERROR len"); }
                    else {
                        StringBuilder builder = new StringBuilder();
                        for(int i=0;i<6;++i) {
                            // Each byte is printed as two uppercase hex digits with dashes
                            // between, e.g. "0A-1B-2C-3D-4E-5F"; Formatter prints a negative byte
                            // as its unsigned value.
                            builder.append(String.format("%02X%s", maBuf.get(), (i< 5 ? "-" : "")));
                        }
                        rcuMac = builder.toString();
                    }
                    break;
                default:
                    Log.e(logTag, "parseManufSpecData: unhandled_type:" + type);
            }  // switch  (type)
            // Moving to nextStart skips a record whose length did not match its type, so a bad
            // record does not shift the parsing of the next one.
            maBuf.position(nextStart);
        }

        // The fields are stored and onScanningFound called only when a model number record was
        // found and neither a device type nor a MAC record was; any other combination is dropped
        // without a report.
        if (rcuT == -1 && rcuMac.isEmpty() && !rcuN.isEmpty()) {
            Log.i(logTag, "*** transparent_configuration: model:" + rcuN + " version:" + rcuVstring);
            this.rcuModelNumber = rcuN;
            this.rcuType = rcuT;
            this.rcuVersion = rcuVersion;
            this.rcuVersionString = rcuVstring;
            this.rcuMacAddress = rcuMac;
            this.onScanningFound(rcuDevice);
        }
    }


    @Override
    public boolean startScanning(BluetoothAdapter adapter) {

        // Cleared before any check, so a restart after stopScanning processes results again, even
        // when the method returns false below.
        stopped = false;
        if(!adapter.isEnabled()) {
           Log.e(logTag, "startScanning: bluetooth adapter not enabled");
           return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Refuses a second start while a legacy scan is running; stopScanning must be called
            // first.
            if (bluetoothAdapter != null) {
                Log.e(logTag, "startScanning: already scanning");
                return false;
            }

            leCallback = (rcuDevice, rssi, scanRecord) -> onLeScanResult(rcuDevice, rssi, scanRecord);
            bluetoothAdapter = adapter;
            adapter.startLeScan(leCallback);
        }
        else {
            if (leScanner != null) {
                Log.e(logTag, "startScanning: already scanning");
                return false;
            }

            // getBluetoothLeScanner can return null, and then no scan is started; leScanner stays
            // null so a later start can try again.
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                Log.e(logTag, "startScanning: bluetooth scanner not available");
                return false;
            }

            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // With a nonzero report delay, results arrive here in batches; each is passed
                    // to onScanResult with callback type 0, so both delivery modes share one path.
                    for (ScanResult result : results) {
                        onScanResult(0, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.e(logTag, "onScanFailed: " + errorCode);
                    onScanningFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d(logTag, "onScanResult: " + result);

                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        return;
                    }

                    try {
                        // getManufacturerSpecificData returns the bytes after the company
                        // identifier, the same form onLeScanResult extracts by hand; it is null
                        // when the advertisement has no data for that company, which
                        // parseManufacturerData ignores.
                        byte[] manufacturerData = scanRecord.getManufacturerSpecificData(639);
                        parseManufacturerData(result.getDevice(), manufacturerData);
                    }
                    catch(NullPointerException except) {
                        Log.e(logTag, "onScanResult: " + except.getMessage());
                    }
                }
            };

            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            }
            else {
                boolean offloading = adapter.isOffloadedScanBatchingSupported();
                // A 10 ms delay is used only when the adapter can batch scan results in hardware;
                // otherwise results are delivered one by one.
                int reportDelay = offloading ? 10 : 0;
                scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                        .setReportDelay(reportDelay)   // in ms, 0 = deliver immediately
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            }

            ScanSettings scanSettings = scanSettingsBuilder.build();

            ArrayList<ScanFilter> filters = new ArrayList<>();

            // A filter with no criteria matches every advertisement, so the company check happens
            // in the callback.
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            ScanFilter scanFilter = scanFilterBuilder.build();
            filters.add(scanFilter);

            leScanner.startScan(filters, scanSettings, scanCallback);
        }

        return true;
    }

    @Override
    public boolean stopScanning() {

        // Set first so callbacks arriving during or after stopping are ignored.
        stopped = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (leCallback != null) {
                    bluetoothAdapter.stopLeScan(leCallback);
                    return true;
                } else {
                    Log.e(logTag, "stopScanning: not scanning");
                }
            } else {
                if (leScanner != null) {
                    // Flushing first delivers results still held in a batch before the scan stops.
                    leScanner.flushPendingScanResults(scanCallback);
                    leScanner.stopScan(scanCallback);
                    return true;
                } else {
                    Log.e(logTag, "stopScanning: not scanning");
                }
            }
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            // A failure while stopping still counts as stopped, and the finally block resets the
            // state either way.
            return true;
        } finally {
            // Runs on every path, including the early returns, so startScanning's already-scanning
            // checks pass afterwards.
            leScanner = null;
            bluetoothAdapter = null;
            scanCallback = null;
            leCallback = null;
        }
        // Reached only when no scan was running.
        return false;
    }

    @Override
    public void onScanningFailed(int errorCode) {
        // Both callbacks forward to the static ScanRcuEvents hooks, passing this scanner as the
        // source.
        ScanRcuEvents.notifyScanningFailed(this, errorCode);
    }

    @Override
    public void onScanningFound(BluetoothDevice rcuDevice) {
        ScanRcuEvents.notifyScanningFound(this, rcuDevice);
    }
}
