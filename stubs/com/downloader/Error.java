// Stand-in for PRDownloader's Error (the library is not served by any registry): why a download failed.
package com.downloader;

/** A server error (HTTP status not OK), a connection error (network or I/O trouble), or neither (e.g. file trouble). */
public class Error {

    private boolean serverError;
    private boolean connectionError;
    private String serverErrorMessage;

    public Error() {
    }

    public Error(boolean serverError, boolean connectionError, String serverErrorMessage) {
        this.serverError = serverError;
        this.connectionError = connectionError;
        this.serverErrorMessage = serverErrorMessage;
    }

    public boolean isServerError() {
        return serverError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }

    @Override
    public String toString() {
        return "Error{serverError=" + serverError + ", connectionError=" + connectionError
                + ", serverErrorMessage=" + serverErrorMessage + "}";
    }
}
