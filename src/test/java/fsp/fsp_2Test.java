/*
 * Runs fsp_2.main as a command-line upload against a local port and checks both its printed
 * progress and the bytes that arrive. Each test builds its input in a temporary folder, and the
 * upload helper captures System.out so assertions can inspect what main printed.
 */
package fsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fsp_2Test
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * JUnit 4 creates a new test instance per method, so this buffer starts empty in each test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private static int freePort() throws Exception
    {
        // Port 0 lets the OS pick a free port; the socket is closed on return so the port can be
        // bound again.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private String upload(File file, int port) throws Exception
    {
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            fsp_2.main(new String[] { file.getPath(), "http://127.0.0.1:" + port + "/", "docs", "204800" });
        }
        finally
        {
            // Restoring stdout in finally matters when main throws, as the failure test expects.
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void uploadsFileInPartsThatJoinOnTheServer() throws Exception
    {
        // 460800 bytes in 204800-byte parts gives 2.25, so three parts, hence the expected "3/3".
        byte[] data = new byte[460800];
        new Random(7).nextBytes(data);
        File file = temp.newFile("data.bin");
        Files.write(file.toPath(), data);
        File root = temp.newFolder("root");
        int port = freePort();
        // main starts the server and returns, leaving it running in the background during the
        // upload.
        upload.UploadServer.main(new String[] { Integer.toString(port), root.getPath() });

        String printed = upload(file, port);

        assertTrue(printed, printed.contains("3/3"));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "docs/data.bin").toPath()));
    }

    @Test
    public void stopsAtTheFirstFailedPart() throws Exception
    {
        File file = temp.newFile("data.bin");
        Files.write(file.toPath(), new byte[300000]);

        try
        {
            // Nothing listens on this fresh port, so the first part cannot connect.
            upload(file, freePort());
            fail(out.toString());
        }
        catch (ConnectException expected)
        {
        }
        // The exception name must appear exactly once, showing that no second part was tried after
        // the first failed.
        assertEquals(out.toString(), 1, out.toString().split("ConnectException").length - 1);
    }
}
