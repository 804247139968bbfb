// Stand-in for the Naver map SDK's NaverMapSdk (the SDK is served by no registry here). It keeps
// the client the app registers and the auth-failure listener it sets. With no map server to ask,
// it never decides an authentication answer, so the listener is never called.
package com.naver.maps.map;

import android.content.Context;

public final class NaverMapSdk {
    public interface Client {
        String getClientId();
    }

    public static final class NcpKeyClient implements Client {
        private final String clientId;

        public NcpKeyClient(String clientId) {
            this.clientId = clientId;
        }

        @Override
        public String getClientId() {
            return clientId;
        }
    }

    public static final class AuthFailedException extends Exception {
        private final String errorCode;

        public AuthFailedException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    public interface OnAuthFailedListener {
        void onAuthFailed(AuthFailedException e);
    }

    private static NaverMapSdk instance;
    private Client client;
    private OnAuthFailedListener onAuthFailedListener;

    private NaverMapSdk() {
    }

    public static synchronized NaverMapSdk getInstance(Context context) {
        if (instance == null) instance = new NaverMapSdk();
        return instance;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setOnAuthFailedListener(OnAuthFailedListener listener) {
        onAuthFailedListener = listener;
    }
}
