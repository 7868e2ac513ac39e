package com.valrinex.faspmanager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class HTTPFallback {
    /**
     * Always false: the constructor ignores its encodeAllAsJpeg argument.
     */
    private final boolean encodeAllAsJPEG;
    private final Path httpsKeyFileName;
    private final Path httpsCertFileName;
    private final int httpPort;
    private final InetSocketAddress httpProxyAddress;


    /**
     * Builds an instance with fallback settings set to their defaults. See {@link HTTPFallback#HTTPFallback(int, boolean,
     * Path, Path, InetSocketAddress)} for details on the default values. 
     */
    public HTTPFallback() {
        this(0, false, null, null, null);
    }

    /**
     * Builds an instance with all values set as specified.
     * 
     * @param httpPort Port to use for fallback on the remote side. Zero or a negative value leaves the port unset.
     * @param encodeAllAsJpeg Not used; JPEG encoding of transfers is always disabled.
     * @param httpsKeyFileName The private key file to use for TLS-enabled HTTP fallback transfers, or null. Must exist if given.
     * @param httpsCertificateFileName The certificate file to use for TLS-enabled HTTP fallback transfers, or null. Must exist if given.
     * @param httpProxy Optional address of an HTTP or HTTPS proxy server, or null.
     */
    public HTTPFallback(int httpPort, boolean encodeAllAsJpeg,
            Path httpsKeyFileName, Path httpsCertificateFileName,
            InetSocketAddress httpProxy) {
        // Any port of zero or below is stored as 0, meaning no port parameter is passed.
        if (httpPort > 0) {
            this.httpPort = httpPort;
        } else {
            this.httpPort = 0;
        }

        this.encodeAllAsJPEG = false;

        this.httpsKeyFileName = httpsKeyFileName;
        // Files are checked at construction, so a missing key or certificate fails early with
        // IllegalArgumentException.
        if (httpsKeyFileName != null && !Files.exists(httpsKeyFileName))
            throw new IllegalArgumentException("Key file path [" + httpsKeyFileName + "] should refer to existing real path");
        
        this.httpsCertFileName = httpsCertificateFileName;
        if (httpsCertificateFileName != null
                && !Files.exists(httpsCertificateFileName))
            throw new IllegalArgumentException("Certificate file path [" + httpsCertificateFileName
                    + "] should refer to existing real path");

        httpProxyAddress = httpProxy;


    }


    List<AscpParameter> buildCommandLineParams() {
        List<AscpParameter> params = new ArrayList<>();

        // Fallback is always enabled when these parameters are used; JPEG encoding is always sent
        // as 0.
        params.add(new AscpParameter(AscpOption.HttpFallbackEnable, 1));

        params.add(new AscpParameter(AscpOption.HttpFallbackEncodeTransfersAsJpeg, this.encodeAllAsJPEG ? 1 : 0));

        // Key and certificate go as absolute paths, so relative paths resolve against this
        // process's working directory.
        if (this.httpsCertFileName != null) {
            params.add(new AscpParameter(AscpOption.HttpFallbackHttpsCertificateFileName, this.httpsCertFileName.toAbsolutePath().toString()));
        }

        if (this.httpsKeyFileName != null) {
            params.add(new AscpParameter(AscpOption.HttpFallbackHttpsKeyFileName, this.httpsKeyFileName.toAbsolutePath().toString()));
        }

        if (this.httpPort != 0) {
            params.add(new AscpParameter(AscpOption.HttpFallbackPort, this.httpPort));
        }

        if (this.httpProxyAddress != null) {
            // An address whose host name was not resolved goes by that name.
            String proxyHost = this.httpProxyAddress.isUnresolved() ? this.httpProxyAddress.getHostString()
                    : this.httpProxyAddress.getAddress().getHostAddress();
            params.add(new AscpParameter(AscpOption.HttpFallbackProxyServerAddress, this.httpProxyAddress
                    .getPort() > 0 ? proxyHost
                            + ":" + this.httpProxyAddress.getPort() : proxyHost));
        }

        return params;
    }

}
