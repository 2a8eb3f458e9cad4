package cn.quatavan.ftp.common;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads files to an FTP server with commons-net's FTPClient. The first upload connects and logs
 * in (passive mode, binary type); each upload walks into the given directory parts in turn,
 * making those that are missing, and stores the file there. disconnect logs out and closes.
 */
public class FtpUploader {
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final FTPClient ftpClient = new FTPClient();

    public FtpUploader(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * dirParts are changed into in order, e.g. {"/jlb/", "face/", "<deviceId>/"}: the first is
     * absolute, the rest relative to the one before.
     */
    public void uploadFile(String localPath, String remoteName, String[] dirParts) throws IOException {
        connect();
        for (String dir : dirParts) {
            if (!ftpClient.changeWorkingDirectory(dir)) {
                ftpClient.makeDirectory(dir);
                if (!ftpClient.changeWorkingDirectory(dir)) {
                    throw new IOException("FTP cannot enter " + dir + ": " + ftpClient.getReplyString());
                }
            }
        }
        try (InputStream in = new FileInputStream(localPath)) {
            if (!ftpClient.storeFile(remoteName, in)) {
                throw new IOException("FTP cannot store " + remoteName + ": " + ftpClient.getReplyString());
            }
        }
    }

    public void disconnect() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

    private void connect() throws IOException {
        if (ftpClient.isConnected()) {
            return;
        }
        ftpClient.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(user, password)) {
            String reply = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new IOException("FTP login to " + host + ":" + port + " refused: " + reply);
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }
}
