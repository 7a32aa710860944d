package io.zalnetia.client;

/**
 * Authenticator for clients whose calls need no token (KDF parameters, SSO organisation, white
 * label, version check): it adds nothing to the request.
 */
public class NoOpListener implements Authenticator {
    @Override
    public void authenticate(InvokeApiArgs args) {
    }

    @Override
    public String getAccessToken() {
        return null;
    }
}
