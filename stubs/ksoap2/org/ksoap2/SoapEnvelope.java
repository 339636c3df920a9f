/*
 * Stand-in for ksoap2-android's SoapEnvelope (the library is served by no registry reachable here):
 * only what WSMSoap uses, written for this project.
 */
package org.ksoap2;

import java.io.IOException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request envelope as XML text. */
    public abstract String toXml();

    /** Reads the reply envelope; a SOAP fault becomes an IOException. */
    public abstract void parseResponse(String xml) throws IOException;
}
