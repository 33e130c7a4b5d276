package com.mitac.ble;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the wristband SDK's scanning and connecting. The wristbands in range and the
 * recordings they hold are read from the text file named by the system property
 * "mitac.ble.devices". One wristband a line, "name address"; each line
 * "record start meanHR sample sample ..." below it is one of its recordings, e.g.
 * <pre>
 * W-01 AA:BB:CC:00:00:01
 * record 2024-05-01T08:00:00 72 12 40 -3 7
 * </pre>
 * Lines starting with # are comments. A recording handed over leaves the wristband, as on the
 * device; the file itself is not changed.
 */
public class MitacBleManager {

    public interface ScanListener {
        void onDeviceFound(MitacBleDevice device);
    }

    private static String loadedFile;
    private static final List<MitacBleDevice> devices = new ArrayList<>();

    /** Reports every wristband in range on a background thread. */
    public static void startScan(final ScanListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MitacBleDevice device : devices())
                    listener.onDeviceFound(device);
            }
        }).start();
    }

    /** Connects to the wristband at address; throws an Error when none answers there. */
    public static synchronized MitacBleConnection connect(String address) {
        for (MitacBleDevice device : devices())
            if (device.mStrAddress.equalsIgnoreCase(address))
                return new MitacBleConnection(device);
        throw new Error("無法連線手環 " + address);
    }

    private static synchronized List<MitacBleDevice> devices() {
        String path = System.getProperty("mitac.ble.devices");
        if (path == null || path.equals(loadedFile))
            return new ArrayList<>(devices);
        devices.clear();
        loadedFile = path;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] parts = line.split("\\s+");
                if (!parts[0].equals("record")) {
                    String address = parts[parts.length - 1];
                    devices.add(new MitacBleDevice(line.substring(0, line.length() - address.length()).trim(), address));
                    continue;
                }
                ECGRawInfo info = new ECGRawInfo();
                info.startTime = format.parse(parts[1]);
                info.meanHR = Integer.parseInt(parts[2]);
                info.samples = new int[parts.length - 3];
                for (int i = 0; i < info.samples.length; i++)
                    info.samples[i] = Integer.parseInt(parts[i + 3]);
                devices.get(devices.size() - 1).records.add(info);
            }
        } catch (IOException | ParseException | RuntimeException e) {
            throw new Error("無法讀取手環資料 " + path, e);
        }
        return new ArrayList<>(devices);
    }
}
