/*
 * Fetches now-playing data on an AsyncTask. doInBackground derives the status-page URL from a
 * stream URL, fetches it with a browser User-Agent and parses the comma-separated fields into a
 * TrackMetadata. On failure it returns a negative Integer code instead. onPostExecute, on the main
 * thread, reports to whichever of ResultCallback or MetadataTask.Listener the constructor was
 * given. Every run ends with exactly one TrackMetadata delivered.
 */
package com.pelverel.theoffspringlagulawas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page, scheme://host:port/7.html, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends MetadataTask<String>
{
    public interface ResultCallback
    {
        void onResult( TrackMetadata metadata );

        /**
         * @param url the URL given to execute
         * @param code -1 not a valid status page, -2 I/O failure, -3 HTTP status not 2xx or an
         *             answer that is not HTML
         */
        void onError( String url, int code );
    }

    /** SHOUTcast answers 7.html only to browsers; other clients get the stream. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/120.0 Safari/537.36";
    private static final int TIMEOUT_MS = 5000;

    /**
     * Exactly one of callback and listener is non-null; onPostExecute chooses by testing callback.
     */
    private final ResultCallback callback;
    private final MetadataTask.Listener listener;
    /**
     * Set in doInBackground so onPostExecute can hand it to onError.
     */
    private String url;

    public MetadataFetchTask( ResultCallback callback )
    {
        this.callback = callback;
        this.listener = null;
    }

    public MetadataFetchTask( MetadataTask.Listener listener )
    {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * @return the TrackMetadata, or the failure code as an Integer
     */
    @Override
    protected Object doInBackground( String... urls )
    {
        // Only the first argument is used.
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL( url );
            URL statusUrl = new URL( streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html" );
            connection = ( HttpURLConnection ) statusUrl.openConnection();
            connection.setRequestProperty( "User-Agent", USER_AGENT );
            connection.setConnectTimeout( TIMEOUT_MS );
            connection.setReadTimeout( TIMEOUT_MS );
            // Reading the content type opens the connection; the body is only read after the
            // status and type pass.
            String contentType = connection.getContentType();
            // For example, "text/html; charset=utf-8" with status 200 passes, while an audio type
            // means the stream itself answered, which gives -3.
            if ( connection.getResponseCode() / 100 != 2
                    || contentType == null || !contentType.contains( "html" ) )
                return -3;
            return parse( readBody( connection.getInputStream() ) );
        }
        catch ( IOException e )
        {
            // Also covers a malformed URL, since MalformedURLException is an IOException, along
            // with connect and read timeouts.
            return -2;
        }
        finally
        {
            if ( connection != null )
                connection.disconnect();
        }
    }

    /**
     * A failure first reports its code, then delivers TrackMetadata.empty(), so the screen's
     * "getting track info" dialog is still closed.
     */
    @Override
    protected void onPostExecute( Object result )
    {
        // Failure codes are Integers, so anything but a parsed TrackMetadata becomes the empty
        // one.
        TrackMetadata metadata = result instanceof TrackMetadata ? ( TrackMetadata ) result : TrackMetadata.empty();
        if ( callback != null )
        {
            if ( result instanceof Integer )
                callback.onError( url, ( Integer ) result );
            callback.onResult( metadata );
        }
        else
        {
            // The listener gets only the metadata; a failure reaches it as empty data with no
            // code.
            listener.onMetadataReady( metadata );
        }
    }

    private static String readBody( InputStream in ) throws IOException
    {
        try
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ( ( count = in.read( buffer ) ) != -1 )
                body.write( buffer, 0, count );
            // Decoded only after the whole body is collected, so a UTF-8 character split across
            // two buffer reads stays intact.
            return body.toString( "UTF-8" );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @return the TrackMetadata of a status page, or -1 when the text is not one
     */
    private static Object parse( String page )
    {
        // Strips tags, then splits into at most 7 fields so commas in the title survive. For
        // example, "<body>3,1,10,100,5,128,A, B</body>" gives six numbers and the title "A, B".
        String[] fields = page.replaceAll( "<[^>]*>", "" ).trim().split( ",", 7 );
        // The title is optional, but the six numeric fields are required.
        if ( fields.length < 6 )
            return -1;
        try
        {
            // The title field is passed on untrimmed, and an absent title becomes "".
            return new TrackMetadata( Integer.parseInt( fields[0].trim() ), Integer.parseInt( fields[1].trim() ),
                    Integer.parseInt( fields[2].trim() ), Integer.parseInt( fields[3].trim() ),
                    Integer.parseInt( fields[4].trim() ), Integer.parseInt( fields[5].trim() ),
                    fields.length > 6 ? fields[6] : "" );
        }
        catch ( NumberFormatException e )
        {
            return -1;
        }
    }
}
