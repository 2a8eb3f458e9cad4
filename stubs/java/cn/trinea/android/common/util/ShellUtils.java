// Stand-in for ShellUtils of the trinea android-common library (not served by any registry):
// runs commands in a shell through Runtime.exec; only the members the app calls.
package cn.trinea.android.common.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    /**
     * Outcome of a command: the shell's exit code (-1 when it could not be run), its standard
     * output and its error output.
     */
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Runs the command in "su" when isRoot, else in "sh", waits for the shell to exit and returns
     * its exit code and output.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            final Process p = process;
            final StringBuilder errorMsg = new StringBuilder();
            // Error output is drained on its own thread so a full pipe cannot block the shell.
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readAll(new BufferedReader(new InputStreamReader(p.getErrorStream())), errorMsg);
                }
            });
            errorReader.start();
            StringBuilder successMsg = new StringBuilder();
            readAll(new BufferedReader(new InputStreamReader(process.getInputStream())), successMsg);
            int result = process.waitFor();
            errorReader.join();
            return new CommandResult(result, successMsg.toString(), errorMsg.toString());
        } catch (Exception e) {
            return new CommandResult(-1, null, String.valueOf(e));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static void readAll(BufferedReader reader, StringBuilder out) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(line);
            }
            reader.close();
        } catch (Exception ignore) {
        }
    }
}
