package fsp;

import com.myjavatools.web.ClientHttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class fsp_2
{
    private static int buffer_size = 200*1024;

    /**
     * The main entry point, called when the application is started from
     * the command line.
     * 
     * @param args Command line arguments. The first required argument
     * is the input file name. The second required argument is the URL
     * where it should be posted. Optional next argument is the upload
     * destination folder. If it is not specified, the default is
     * an empty string. The last optional argument is
     * the buffer size to be used during the upload.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("Usage: java " + fsp_2.class.getName() +
                               " <input file> <url> [<folder> [<buffer size>]]");
            System.exit(1);
        }

        String fileName = args[0];
        String url = args[1];
        String folder = "";
        if (args.length > 2) folder = args[2];
        
        if (args.length > 3)
          buffer_size = Integer.parseInt(args[3]);

        long t0 = System.currentTimeMillis();

        long part = 0;
        File f = new File(fileName);
        long fileSize = f.length();
        // Expected part count for the progress display, e.g. 460800 bytes at 204800 per buffer
        // gives 3. An empty file gives 0, and nothing is posted because the first read returns -1.
        long parts = (long)Math.ceil((double)fileSize/buffer_size);

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));

        byte[] buffer = new byte[buffer_size];

        try
        {
            // A read may return fewer bytes than the buffer holds, so each part carries whatever
            // one read delivered.
            int n = in.read(buffer, 0, buffer_size);
            while (n >= 0)
            {
                part = part + 1;
                processBuffer(url, folder, fileName, part, parts, buffer, 0, n);
                n = in.read(buffer, 0, buffer_size);
            }
        }
        finally
        {
            in.close();
        }

        long t1 = System.currentTimeMillis();

        System.out.println("Execution time was " + (t1-t0) + " ms.");
        // Bytes times 8 per millisecond equals kilobits per second. The max keeps runs under 1 ms
        // from dividing by zero.
        System.out.println("Upload speed " + 8*fileSize/Math.max(1L, t1-t0) + " Kb/s");
    }

    private static void processBuffer(String url,
                                      String folder, 
                                      String fileName, 
                                      long part, 
                                      long parts,
                                      byte[] buffer,
                                      int start,
                                      int end) throws Exception
    {
        try
        {
            // build a multipart request to the given URL
            ClientHttpRequest req = new ClientHttpRequest(url);

            // form fields: target folder, file chunk and part number
            req.setParameter("folder", folder);
            // The stream covers only the n bytes read this pass. Since start is always 0, end also
            // works as the length, and it must be sent before the next read overwrites the shared
            // buffer.
            req.setParameter("file", fileName, new ByteArrayInputStream(buffer, start, end));
            req.setParameter("part", Long.toString(part));

            long t0 = System.currentTimeMillis();
            // send the file
            InputStream serverInput = req.post();
            long t1 = System.currentTimeMillis();

            BufferedReader response = new BufferedReader(new InputStreamReader(serverInput));

            System.out.print(fileName);
            System.out.print(" ");
            System.out.print(part);
            System.out.print("/");
            System.out.print(parts);
            System.out.print(" " + (t1-t0) + " ms");
            System.out.print(" " + (end-start)*8/Math.max(1L, t1-t0) + " Kb/s");

            String line;
            // The server reply is appended to this part's status line.
            while (null != (line = response.readLine()))
            {
                System.out.print(" " + line);
            }
            System.out.println();
        }
        catch (Throwable e)
        {
            // A failed part is printed, and the upload stops there so no part is left out.
            System.out.println(e.toString());
            throw e;
        }
        
    }
}
