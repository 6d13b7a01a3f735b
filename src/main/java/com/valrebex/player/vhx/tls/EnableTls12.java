/*
 * Configures an OkHttp client builder to use TLS 1.2 on devices below API 22, and leaves newer
 * devices untouched. The system trust managers are looked up first, then a TLSv1.2 SSLContext is
 * built from them and its socket factory is wrapped in Tls12SocketFactory. Both the context and
 * the trust managers are cached in static fields and shared by every call. Any exception is
 * printed, and the builder is returned with whatever settings were applied before it.
 */
package com.valrebex.player.vhx.tls;

import android.os.Build;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

//Enables TLS 1.2 on an OkHttpClient.Builder for devices below API 22.
public class EnableTls12
{
    private static SSLContext sslContext;

    private static TrustManager[] trustManagers;

    public static OkHttpClient.Builder onPreApi22( OkHttpClient.Builder clientBuilder )
    {
        // LOLLIPOP_MR1 is API 22, so only API 21 and below get reconfigured.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 )
        {
            X509TrustManager trustManager = null;

            try
            {
                // This runs before getSocketFactory so the trustManagers cache is filled before
                // the SSLContext is initialised with it.
                trustManager = getX509TrustManager();
                if ( trustManager != null )
                {
                    clientBuilder.sslSocketFactory( getSocketFactory(), trustManager );
                }
                else
                {
                    // Uses the overload without an explicit trust manager when none could be
                    // resolved.
                    clientBuilder.sslSocketFactory( getSocketFactory() );
                }
                // Applied only when the socket factory call did not throw, since an exception
                // skips straight to the catch.
                clientBuilder.connectionSpecs(getConnectionSpecList());
            }
            catch ( Exception exc )
            {
                exc.printStackTrace();
            }
        }

        return clientBuilder;
    }

    private static SSLContext getSslContext() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
        if ( sslContext == null )
        {
            // The context is cached before init runs, so later calls reuse this instance.
            sslContext = SSLContext.getInstance( "TLSv1.2" );
            try
            {
                sslContext.init( null, getTrustManagers(), null );
            }
            catch ( Exception exc )
            {
                exc.printStackTrace();
                // Null trust managers make init use the platform defaults instead of the cached
                // array.
                sslContext.init( null, null, null );
            }
        }
        return sslContext;
    }

    private static TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException
    {
        if ( trustManagers == null )
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            trustManagerFactory.init( ( KeyStore ) null );
            TrustManager[] tmArray = trustManagerFactory.getTrustManagers();
            // Keeps the array only when it holds exactly one X509TrustManager. Otherwise the field
            // stays null and the factory is queried again on the next call.
            if ( tmArray.length == 1 && tmArray[0] instanceof X509TrustManager )
            {
                trustManagers = tmArray;
            }
        }
        return trustManagers;
    }

    private static X509TrustManager getX509TrustManager()
    {
        try
        {
            // When getTrustManagers returns null, this length check throws, which the catch turns
            // into a null result.
            if ( getTrustManagers().length > 0 )
            {
                return ( X509TrustManager ) trustManagers[0];
            }
        }
        catch ( Exception exc )
        {
            exc.printStackTrace();
        }
        return null;
    }

    private static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException
    {
        return new Tls12SocketFactory( getSslContext().getSocketFactory() );
    }

    private static List< ConnectionSpec > getConnectionSpecList()
    {
        ConnectionSpec connectionSpec = new ConnectionSpec.Builder( ConnectionSpec.MODERN_TLS )
                .tlsVersions( TlsVersion.TLS_1_2 )
                .build();
        List< ConnectionSpec > connectionSpecs = new ArrayList<> ();
        connectionSpecs.add(connectionSpec);
        // Specs are tried in list order: modern ciphers limited to TLS 1.2, then the compatible
        // set, then plain cleartext connections.
        connectionSpecs.add( ConnectionSpec.COMPATIBLE_TLS );
        connectionSpecs.add( ConnectionSpec.CLEARTEXT );
        return connectionSpecs;
    }
}
