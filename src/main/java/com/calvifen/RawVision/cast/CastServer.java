/*
 * Runs a small HTTP server on a fixed port that hands image files to a Cast receiver. A request to
 * /cache names a file in its fname query parameter. The handler only accepts names that start with
 * "usb", which are mapped to a cache key, or paths under external storage. It fills the CAST-size
 * image cache on a miss, then streams the cached file back. start and close manage one shared
 * instance, and close clears it so the next start builds a new server.
 */
package com.calvifen.RawVision.cast;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.calvifen.tools.CacheSize;
import com.calvifen.tools.ImageCache;
import com.calvifen.tools.ImageTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CastServer 
{
    private HttpServer httpServer;
    private static CastServer mCastServer = null;
    private static final int HTTP_OK_STATUS = 200;
    private ExecutorService executor;

    private static final String CACHE_CONTEXT = "/cache";
    private static final String AND_DELIMITER = "&";
    private static final String EQUAL_DELIMITER = "=";
    private static final String F_NAME = "fname";
    private static final int PARAM_NAME_IDX = 0;
    private static final int PARAM_VALUE_IDX = 1;

    private static final int CAST_PORT = 61234;
    private static final int WORKERS = 10;

    /**
     * The first call binds the port and starts serving. Later calls return the same instance until
     * close sets it back to null.
     */
    static public CastServer start() throws IOException
    {
        if (mCastServer == null)
            mCastServer = new CastServer();
        return mCastServer;
    }

    /**
     * Binds every interface on CAST_PORT. A backlog of 0 lets the system pick its default queue
     * length. Any path starting with /cache goes to handleCacheReq.
     */
    private CastServer() throws IOException 
    {
        InetSocketAddress addr = new InetSocketAddress(CAST_PORT);
        httpServer = HttpServer.create(addr, 0);
        httpServer.createContext(CACHE_CONTEXT, new HttpHandler() {
            @Override
            public void handle(HttpExchange req) throws IOException {
                handleCacheReq(req);
            }
        });
        executor = Executors.newFixedThreadPool(WORKERS);
        // If start throws, the pool is shut down so its threads do not outlive the failed server.
        // The exception still propagates to start.
        boolean finished = false;
        try 
        {
            httpServer.setExecutor(executor);
            httpServer.start();
            finished = true;
            Log.d("app", "Server started");
            System.out.println("Server Started");
        } 
        finally 
        {
            if (!finished) 
            {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Runs on one of the pool's worker threads, so ImageCache.cache may be used by up to WORKERS
     * requests at once.
     */
    private void handleCacheReq(HttpExchange req)
    {
        OutputStream out = null;
        BufferedInputStream in = null;
        URI uri = req.getRequestURI();
        String filename = getFilenameFromQueryParams(uri);

        // Only a camera's cached file or a file kept in the device's storage is served.
        boolean served = filename.startsWith("usb") || isInStorage(filename);
        // served was computed from the original name, so a "usb" name stays accepted after it is
        // replaced by its cache key here.
        if(filename.startsWith("usb"))
            filename = ImageCache.cache.getUSBKeyFromKey(filename);
        // On a cache miss the image is decoded with 1280 as the size argument and saved at CAST
        // size, so the lookup below can find a file.
        if(served && ImageCache.cache.getImageOrLoad(filename, CacheSize.CAST) == null)
        {
            Bitmap bm = ImageTools.getImage(filename, 1280, null);
            ImageCache.cache.putImageAndSave(filename, bm, CacheSize.CAST);
        }
        File f = served ? ImageCache.cache.getFileFromCache(filename, CacheSize.CAST) : null;
        // Both rejected names and cache misses that could not be filled end here with a 403 and a
        // short text body.
        if(f == null){
            try 
            {
                req.sendResponseHeaders(403, "file not found".getBytes().length);
                out = req.getResponseBody();
                out.write("file not found".getBytes());
                out.close();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            req.close();
            return;
        }
        try 
        {
            // The length header uses the cached file's size, so the body must be copied in full.
            req.sendResponseHeaders(HTTP_OK_STATUS, f.length());
            out = req.getResponseBody();
            in = new BufferedInputStream(new FileInputStream(f));
            byte[] bs = new byte[4096];
            int count = 0;
            // read returns -1 at end of stream, which ends the loop; data goes out in chunks of up
            // to 4096 bytes.
            while((count = in.read(bs)) > 0)
            {
                out.write(bs, 0, count);
            }
            out.close();
            in.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        req.close();
        Log.d("app", "" + uri.getPath());
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. The trailing separator
     * stops a sibling such as "/storage/emulated/0x" from matching "/storage/emulated/0". For
     * example, "/storage/emulated/0/../1/a.dng" becomes "/storage/emulated/1/a.dng" and is
     * refused. Any IOException counts as outside.
     */
    private boolean isInStorage(String filename)
    {
        try
        {
            String storage = Environment.getExternalStorageDirectory().getCanonicalPath();
            return new File(filename).getCanonicalPath().startsWith(storage + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * getQuery returns the decoded query. It is split on "&" and then on "=", names match
     * case-insensitively, and the last fname wins. For example, "fname=usb12&x=1" gives "usb12". A
     * value holding "=" is cut at its first "=". With no fname the result is "".
     */
    private String getFilenameFromQueryParams(URI uri) 
    {
        String qp = uri.getQuery();
        String filename = "";
        if (qp != null) 
        {
            System.out.println("Query: " + qp);
            String[] params = qp.split(AND_DELIMITER);
            if (params.length > 0) 
            {
                for (String p : params) 
                {
                    String[] pair = p.split(EQUAL_DELIMITER);
                    if (pair.length > PARAM_VALUE_IDX) 
                    {
                        for(int i = 0; i < pair.length; i++)
                        {
                        if (F_NAME.equalsIgnoreCase(pair[PARAM_NAME_IDX])) 
                        {
                            filename = pair[PARAM_VALUE_IDX];
                        }
                        }
                    }
                }
            }
        }
        return filename;
    }

    /**
     * Each step has its own try block, so a failure in one still lets the next run. stop(0) closes
     * at once without waiting for open exchanges.
     */
    static public void close() 
    {
        if (mCastServer == null) 
        {
            return;
        }
        try 
        {
            mCastServer.httpServer.removeContext(CACHE_CONTEXT);
        } 
        catch (Exception ignored) 
        {
        }
        try 
        {
            mCastServer.httpServer.stop(0);
        } 
        catch (Exception ignored) 
        {
        }
        try 
        {
            mCastServer.executor.shutdownNow();
        } 
        catch (Exception ignored) 
        {
        }
        mCastServer = null;
    }

}
