/*
 * Static file helpers: reading a text file into one string, copying and comparing files through
 * NIO channels with fixed-size direct buffers, closing streams quietly, and listing build
 * identifiers from the application's own jar. copyFile reports problems through the given Logger
 * and removes a partial destination. compareFiles prints errors to stderr, and getRCSIDs returns
 * its error text in the result. compareFiles relies on close_stream to release both of its input
 * streams.
 */
package ca.zalredex.ofxviewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileOps
{
    /**
     * Line breaks are dropped, so the lines a and b read as ab. An unreadable file is printed and,
     * like an empty one, yields defaultVal.
     */
    static String getFileData(String fileName, String defaultVal)
    {
        BufferedReader br;
        String s, ret = "";
        try
        {
            br = new BufferedReader(new FileReader(fileName));
            while(null != (s = br.readLine()))
                { ret += s; }
            br.close();
        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }catch(IOException e)
        {
            e.printStackTrace();
        }
        if(ret.length() == 0)
            { return defaultVal; }

        return ret;
    }

    /**
     * Returns true only when every chunk was written in full and the destination closed cleanly;
     * every error message names the destination path.
     */
    static boolean copyFile(Logger console, File src, File dst)
    {
        FileChannel inChannel  = null;
        FileChannel outChannel = null;
        int srcN = 0;
        ByteBuffer b = ByteBuffer.allocateDirect(0x19000);
        FileInputStream  fis = null;
        FileOutputStream fos = null;
        boolean ret = true;

        try
        {
            try
            {
                // If the source can't be opened, the method returns before the destination is
                // created, so nothing is deleted.
                fis = new FileInputStream(src);
                inChannel = fis.getChannel();
            }catch(Exception e)
            {
                console.addError(dst.getAbsolutePath() + ": Unable to open: " + e.getMessage() + "\n");
                return false;
            }

            // Opening the destination truncates any existing file there; a failure at this point
            // falls to the outer catch, which deletes dst.
            fos = new FileOutputStream(dst);
            outChannel = fos.getChannel();

            while(true)
            {
                b.clear();
                // clear readies the whole buffer for reading. read returns -1 only at end of file,
                // and a zero-byte read is skipped.
                if((srcN = inChannel.read(b)) == -1)
                    { break; }
                if(srcN > 0)
                {
                    // rewind plus limit exposes exactly the srcN bytes just read, so the write
                    // sends only those.
                    b.rewind();
                    b.limit(srcN);
                    // A short write counts as failure: both streams are closed and the partial
                    // file is removed.
                    if(srcN != outChannel.write(b))
                    {
                        try{ fis.close(); }catch(Exception e){}
                        try{ fos.close(); }catch(Exception e){}
                        dst.delete();
                        console.addError(dst.getAbsolutePath() + ": Write failed\n");
                        return false;
                    }
                }
            }
        }catch(Exception e1)
        {
            console.addError(dst.getAbsolutePath() + ": Unable to copy: " + e1.getMessage() + "\n");
            try{ fis.close(); }catch(Exception e){}
            try{ fos.close(); }catch(Exception e){}
            dst.delete();
            return false;
        }

        try{ fis.close(); }catch(Exception e){}

        // A failure while closing the output also counts as failure and removes the destination.
        try
        {
            fos.close();
        }catch(Exception e)
        {
            ret = false;
            dst.delete();
        }

        return ret;
    }

    /**
     * Accepts null. Any object that isn't a FileInputStream is cast to FileOutputStream, and every
     * exception, including a failed cast, is printed rather than thrown.
     */
    static void close_stream(Object obj)
    {
        if(obj == null)
            { return; }

        try
        {
            if(obj instanceof FileInputStream)
                { ((FileInputStream)  obj).close(); }
            else
                { ((FileOutputStream) obj).close(); }
        }catch(Exception e)
        {
            System.err.println("Failed to close a stream:" + e);
        }
    }

    /**
     * Both files are opened for reading, and each pass reads one chunk from each. They count as
     * equal only if both reach end of file on the same pass after every earlier chunk matched in
     * length and content.
     */
    static boolean compareFiles(File src, File dst)
    {
        boolean ret = false;
        FileChannel inChannel, outChannel;
        FileInputStream fis = null, fos = null;

        inChannel  = null;
        outChannel = null;
        long srcN, dstN, cnt = 0;

        try
        {
            fis = new FileInputStream(src);
            fos = new FileInputStream(dst);

            inChannel  = fis.getChannel();
            outChannel = fos.getChannel();

            ByteBuffer b1 = ByteBuffer.allocateDirect(0x040000);
            ByteBuffer b2 = ByteBuffer.allocateDirect(0x040000);

            while(true)
            {
                try
                {
                    b1.clear();
                    srcN = inChannel.read(b1);
                }catch(IOException e)
                {
                    close_stream(fis);
                    close_stream(fos);
                    return false;
                }

                b2.clear();
                dstN = outChannel.read(b2);

                if(srcN == -1 && dstN == -1)
                    { ret = true; break; }

                // Chunks of differing length, including one file ending first with -1 against a
                // count, mean the files differ.
                if(srcN != dstN)
                    { break; }

                b1.rewind(); b2.rewind();
                b1.limit((int) srcN);
                b2.limit((int) srcN);

                // ByteBuffer.equals compares the bytes between position and limit, which here are
                // the srcN bytes just read into each buffer.
                ret = b1.equals(b2);
                if(!ret)
                    { break; }
                cnt += srcN;
            }
        }catch(Exception e1)
        {
            System.err.println("Unable to compare to dst: " + e1.getMessage());
        }

        close_stream(fis);
        close_stream(fos);

        return ret;
    }

    /**
     * Lists the rcsid value of each top-level class in this package found in the jar, one per
     * line, in class-name order. The jar path comes from the launch4j.exefile property and
     * defaults to OFXViewer.jar in the working directory. Classes without a static String rcsid
     * are skipped, and any other failure replaces the whole result with an error message.
     */
    static String getRCSIDs()
    {
        Class<?> cls = null;
        String cname;
        Field rcsid_fld;
        String ret = "";
        try
        {
            JarFile jar = new JarFile(System.getProperty("launch4j.exefile", "OFXViewer.jar"));
            Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar

            Vector<String> classes = new Vector<String>();

            while(entries.hasMoreElements())
            {
                String cl = entries.nextElement().getName();
                if(!cl.startsWith("ca/zalredex/ofxviewer/"))
                    { continue; }
                if(!cl.endsWith(".class"))
                    { continue; }
                // A '$' marks a nested or anonymous class file, which is skipped.
                if(-1 != cl.indexOf('$'))
                    { continue; }
                // 22 is the length of "ca/zalredex/ofxviewer/", so this keeps the bare class name.
                // For example, "ca/zalredex/ofxviewer/Filter.class" becomes "Filter".
                cl = cl.substring(22,cl.indexOf(".class"));
                classes.add(cl);
            } 
            jar.close();

            Collections.sort(classes);

            Iterator<String> itr = classes.iterator();
            while(itr.hasNext())
            {
                cname = itr.next();
                // Class.forName loads and initializes each class; if one can't be loaded, the
                // outer catch ends the listing.
                cls = Class.forName("ca.zalredex.ofxviewer." + cname);
                try
                {
                    rcsid_fld = cls.getDeclaredField("rcsid");
                    if(rcsid_fld == null)
                        { continue; }
                    if(!java.lang.reflect.Modifier.isStatic(rcsid_fld.getModifiers()))
                        { continue; }
                    if(rcsid_fld.getType() != String.class)
                        { continue; }
                    String val = (String) rcsid_fld.get(null);
                    // Keeps the text from index 4 up to two characters past the last colon; for
                    // example abcdName:12xyz gives Name:12.
                    ret += val.substring(4,val.lastIndexOf(':') + 3) + "\n";
                }catch(Exception e1)
                {

                }
            }
        }catch(Exception e)
        {
            ret = "Unable to extract build info!\n" + e;
        }
        return ret;
    }

}
