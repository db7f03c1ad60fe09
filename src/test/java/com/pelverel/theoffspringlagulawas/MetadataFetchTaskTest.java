/*
 * Tests MetadataFetchTask against a local com.sun HttpServer and records each callback as an entry
 * in events, so that the order of onError and onResult can be asserted. serve binds a free port
 * and holds each answer until a latch opens, which lets one test cancel the task while its request
 * is still pending. fetch runs a task and waits until AsyncTask reports FINISHED. The expected
 * lists show that an error code comes first and TrackMetadata.empty() is then delivered as the
 * result.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MetadataFetchTaskTest
{
    /**
     * Created by serve in each test that needs it, and stopped afterwards. It stays null in tests
     * that never serve.
     */
    private HttpServer server;
    /**
     * Callbacks append here in the order they arrive: "result", or "error <code> <url>".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last metadata passed to onResult, compared by identity with TrackMetadata.empty().
     */
    private TrackMetadata result;

    private final MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback()
    {
        @Override
        public void onResult( TrackMetadata metadata )
        {
            events.add( "result" );
            result = metadata;
        }

        @Override
        public void onError( String url, int code )
        {
            events.add( "error " + code + " " + url );
        }
    };

    @After
    public void stopServer()
    {
        if ( server != null )
            server.stop( 0 );
    }

    /** Serves 7.html with the given status and content type; the answer waits for the latch. */
    private String serve( final int status, final String type, final String body, final CountDownLatch hold )
            throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back into the returned URL.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/7.html", exchange -> {
            try
            {
                // A latch of zero returns at once. The cancel test passes a latch of one, so the
                // response waits until after cancel has been called.
                hold.await();
            }
            catch ( InterruptedException e )
            {
                // Restoring the interrupt flag keeps the interruption visible, and the response is
                // still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
            exchange.getResponseHeaders().set( "Content-Type", type );
            exchange.sendResponseHeaders( status, bytes.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( bytes );
            }
        } );
        server.start();
        // The handler answers only /7.html, while the address returned is the stream URL, which is
        // the input the task is given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    private String fetch( String url ) throws InterruptedException
    {
        MetadataFetchTask task = new MetadataFetchTask( callback );
        task.execute( url );
        // Polling the status rather than a callback means fetch also returns when the task
        // delivers nothing.
        AppHost.await( () -> task.getStatus() == AsyncTask.Status.FINISHED );
        return url;
    }

    @Test
    public void pageThatIsNoStatusReportsMinus1() throws Exception
    {
        String url = fetch( serve( 200, "text/html", "<html><body>Welcome</body></html>", new CountDownLatch( 0 ) ) );

        // A page without status data gives code -1, and an empty result still follows rather than
        // no result.
        assertEquals( List.of( "error -1 " + url, "result" ), events );
        assertSame( TrackMetadata.empty(), result );
    }

    @Test
    public void refusedConnectionReportsMinus2ThenEmpty() throws Exception
    {
        int port;
        // Binding a socket and then closing it yields a port that nothing listens on, so the
        // connection is refused. The expected code for a refused connection is -2.
        try ( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) ) )
        {
            port = socket.getLocalPort();
        }
        String url = fetch( "http://127.0.0.1:" + port + "/stream" );

        assertEquals( List.of( "error -2 " + url, "result" ), events );
        assertSame( TrackMetadata.empty(), result );
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception
    {
        CountDownLatch hold = new CountDownLatch( 1 );
        String url = serve( 200, "text/html", "3,1,9,100,2,128,Song", hold );
        MetadataFetchTask task = new MetadataFetchTask( callback );
        task.execute( url );
        // cancel(true) is issued right after execute, while the handler is blocked on the latch.
        // Opening the latch afterwards lets the request finish, so the task can reach FINISHED.
        task.cancel( true );
        hold.countDown();
        AppHost.await( () -> task.getStatus() == AsyncTask.Status.FINISHED );

        // Neither onResult nor onError may fire once the task is cancelled, even though the server
        // did answer.
        assertTrue( events.isEmpty() );
    }
}
