/*
 * Takes a snapshot of the device log by running logcat in dump mode, keeps the lines in memory,
 * and writes them to a file behind a header from the caller and a short device description.
 * collect must run before generateLogFile, because generateLogFile writes only the lines from the
 * last collect and returns false when that list is empty.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.os.Build;

import com.zenvetia.ppbasicsupport.PPLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogCollector {
    private static final String LOG_TAG = "LogCollector";
    /**
     * Placed between the header, the device block and each log line in the written file.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Shared by both public methods: collect clears and refills it, and generateLogFile reads it.
     */
    private ArrayList<String> mLastLogs = new ArrayList<>();

    public LogCollector(Context context) {

    }

    /**
     * Runs "logcat -d -v <format> [-b <buffer>] [filters...]", with a null format defaulting to
     * "time" and a null buffer or filter array leaving those parts out. The -d flag makes logcat
     * dump and exit, so the read loop reaches end of stream. On IOException the error is logged
     * and the list keeps whatever was read before it, which is nothing if exec itself failed.
     */
    private void collectLog(List<String> logs, String formatType, String bufferName, String[] filters) {
        logs.clear();

        ArrayList<String> commandLine = new ArrayList<>();
        if (formatType == null) {
            formatType = "time";
        }

        commandLine.add("-v");
        commandLine.add(formatType);

        if (bufferName != null) {
            commandLine.add("-b");
            commandLine.add(bufferName);
        }

        if (filters != null) {
            Collections.addAll(commandLine, filters);
        }

        try {
            ArrayList<String> commands = new ArrayList<>();
            commands.add("logcat");
            commands.add("-d");
            commands.addAll(commandLine);
            Process process = Runtime.getRuntime().exec(commands.toArray(new String[0]));
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logs.add(line);
                }
            } finally {
                // The process is destroyed after reading, whether or not the read succeeded.
                process.destroy();
            }
        } catch (IOException e) {
            PPLog.releaseLog(LOG_TAG, "已經收集的 Log 失敗", e);
        }
    }

    private String collectPhoneInfo() {
        return String.format("Carrier:%s\nModel:%s\nFirmware:%s\n",
                Build.BRAND, Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * Returns true only when at least one log line was captured.
     */
    public boolean collect() {
        ArrayList<String> localLines = mLastLogs;
        collectLog(localLines, null, null, null); //collectLog on Android
        PPLog.debugLog("Tester20180306", "已經收集的 Log 行數 = " + localLines.size());
        return localLines.size() > 0;
    }

    /**
     * The file holds androidLog, two line separators, the Carrier/Model/Firmware block, then each
     * collected line with a separator before it. Returns false when no lines were collected or
     * when writing throws IOException.
     */
    public boolean generateLogFile(String androidLog, String aFileName) {
        ArrayList<String> localLines = mLastLogs;
        PPLog.debugLog("Tester20180306", "generateLogFile, lines = " + localLines + ", aFileName = " + aFileName);
        if (!localLines.isEmpty()) {
            StringBuilder logBuilder = new StringBuilder(androidLog);
            logBuilder.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(collectPhoneInfo());
            for (String line : localLines) {
                logBuilder.append(LINE_SEPARATOR).append(line);
            }
            String logContent = logBuilder.toString();
            try {
                FileWriter fileWriter = new FileWriter(aFileName);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                bufferedWriter.write(logContent);
                bufferedWriter.flush();
                bufferedWriter.close();
                PPLog.debugLog("Tester20180306", "generateLogFile, 完成");
                return true;
            } catch (IOException e) {
                PPLog.releaseLog(LOG_TAG, "不能輸出 Log 文件", e);
                return false;
            }
        }
        return false;
    }
}
