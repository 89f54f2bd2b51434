/*
 * Reads a CPU identifier by running a system command and picking a value out of its output, with
 * one method for Windows, one for Linux, and the lowercased OS name for choosing between them.
 * Both methods go through execute, which gathers trimmed non-empty output lines. An I/O failure or
 * a missing value becomes a LicenceException with GET_UNIQUE_ID_ERROR.
 */
package com.cysalia.licencemanager.util;

import com.cysalia.licencemanager.common.ErrorCode;
import com.cysalia.licencemanager.common.LicenceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 读取机器硬件信息
 */
@Component
public class DmcUtils {

    /**
     * 操作系统名称(小写)
     */
    public String getOSName() {
        return System.getProperty("os.name").toLowerCase();
    }

    /**
     * Windows下的CPU序列号, 取wmic输出的第二行
     */
    public String getCPUID_Windows() throws InterruptedException {
        // Skipping one line drops the header; blank lines are already removed, so the result is
        // the first non-empty line after it.
        return execute("wmic", "cpu", "get", "ProcessorId").stream()
                .skip(1)
                .findFirst()
                .orElseThrow(() -> new LicenceException(ErrorCode.GET_UNIQUE_ID_ERROR));
    }

    /**
     * Linux下的CPU序列号, 取dmidecode输出的第一个ID行
     */
    public String getCPUID_linux() throws InterruptedException {
        // sh -c lets the shell split the command; substring(3) drops the ID: prefix, and the first
        // processor's ID is the one returned.
        return execute("sh", "-c", "dmidecode -t processor").stream()
                .filter(line -> line.startsWith("ID:"))
                .map(line -> line.substring(3).trim())
                .findFirst()
                .orElseThrow(() -> new LicenceException(ErrorCode.GET_UNIQUE_ID_ERROR));
    }

    // 执行命令, 等待其结束, 返回去掉首尾空白后的非空输出行
    private List<String> execute(String... command) throws InterruptedException {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            List<String> lines;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                lines = reader.lines().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
            }
            // Output is read to its end before waiting, and the exit code is not checked.
            process.waitFor();
            return lines;
        } catch (IOException e) {
            throw new LicenceException(ErrorCode.GET_UNIQUE_ID_ERROR);
        }
    }
}
