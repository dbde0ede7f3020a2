/*
 * Holds a shell helper and the pm command strings shared with PMCommandExecutor.
 * executeShCommandListSyncResult feeds commands to one sh process and reads a reply line for each.
 * ServiceCommandType supplies the pm prefixes, the reply words that mark success, and a check that
 * a type string is one of those prefixes.
 */
package com.lenovo.safe.powercenter.classicmode.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class RootExecutor {
    private static final String TAG = "RootExecutor";

    private RootExecutor() {
    }

    /**
     * Throws IllegalArgumentException for a null or empty list. Each string is written exactly as
     * given, so callers must end it with a newline; one reply line is read and logged per command.
     * Returns true when every command is written and answered without an exception, whatever the
     * replies say.
     */
    public static boolean executeShCommandListSyncResult(List<String> cmdList) {
        if (cmdList == null || cmdList.size() <= 0) {
            throw new IllegalArgumentException();
        }

        DataOutputStream os = null;
        BufferedReader buffereader = null;
        boolean result = false;
        try {
            ProcessBuilder builder = new ProcessBuilder();
            Process process = builder.command("sh").redirectErrorStream(true).start();
            os = new DataOutputStream(process.getOutputStream());
            buffereader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String val = null;
            for (String cmd : cmdList) {
                os.write(cmd.getBytes());
                os.flush();
                val = buffereader.readLine();

                Log.d(TAG, "ClassicPhoneService  executeShCommandList   sucess " + val);
            }

            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                if (buffereader != null) {
                    buffereader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    public static final class ServiceCommandType {
        /**
         * Both prefixes end in a space so a package name can be appended directly, as in "pm
         * disable " plus the name.
         */
        public static final String PM_DISABLE = "pm disable ";

        public static final String PM_ENABLE = "pm enable ";

        /**
         * Matched as substrings of pm's reply line by the executor.
         */
        public static final String PM_DISABLED_STATE = "disabled";

        public static final String PM_ENABLED_STATE = "enabled";

        private static final String[] sCommandList = {
                PM_DISABLE, PM_ENABLE
        };

        /**
         * Exact match against the two prefixes, trailing space included: "pm enable " passes,
         * while "pm enable" and null do not.
         */
        public static boolean isValidType(String type) {
            boolean bRet = false;
            for (String cmdType : sCommandList) {
                if (cmdType.equals(type)) {
                    bRet = true;
                    break;
                }
            }
            return bRet;
        }
    }
}
