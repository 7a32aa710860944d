package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;

/**
 * A POJO that contains all the information for SSL configuration.
 */
@DataObject(generateConverter = true, publicConverter = false)
public class SslSettings
{
    /**
     * True if SSL should be used.
     */
    private Boolean enabled;

    /**
     * Stores the private key.
     */
    private String privateKey;

    /**
     * Stores the certificate.
     */
    private String certificate;

    /**
     * Creates a new instance of this class given all parameters.
     * @param enabled True if SSL should be enabled.
     * @param privateKey The private key.
     * @param certificate The certificate.
     */
    public SslSettings(final boolean enabled, final String privateKey, final String certificate)
    {
        // The primitive argument is boxed, so this constructor never leaves enabled null.
        this.enabled = enabled;
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * Creates a new instance of this class given a json object.
     * @param jsonObject The json that contains the instance configuration.
     */
    public SslSettings(final JsonObject jsonObject)
    {
        // Only keys that are present and of the expected type are set; any other field stays null.
        // The enabled flag is read from the "isEnabled" key.
        SslSettingsConverter.readEntries(jsonObject, this);
    }

    /**
     * Generates a json from the instance content.
     *
     * @return The json object that represents the instance.
     */
    public JsonObject toJson()
    {
        final JsonObject toReturn = new JsonObject();
        SslSettingsConverter.writeJson(this, toReturn);

        return toReturn;
    }

    /**
     * Gets true if SSL is enabled.
     * @return True if enabled.
     */
    public Boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Changes the state a flag that determines if SSL is enable or not.
     *
     * @param enabled True if SSL is enabled.
     */
    public void setEnabled(final Boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Gets the private key.
     * @return The private key.
     */
    public String getPrivateKey()
    {
        return privateKey;
    }

    /**
     * Changes the private key.
     * @param privateKey The private key.
     */
    public void setPrivateKey(final String privateKey)
    {
        this.privateKey = privateKey;
    }

    /**
     * Gets the certificate.
     *
     * @return The certificate.
     */
    public String getCertificate()
    {
        return certificate;
    }

    /**
     * Changes the certificate.
     * @param certificate The certificate.
     */
    public void setCertificate(final String certificate)
    {
        this.certificate = certificate;
    }

    /**
     * Describe this instance to the given table builder.
     *
     * @param tableBuilder The table builder to describe to.
     */
    public void describe(final TextTable tableBuilder)
    {
        tableBuilder.addCell("SSL enabled").addBooleanCell(enabled);
        // Precondition: enabled must be non-null. It is unboxed here, so an instance read from
        // json without "isEnabled" throws a NullPointerException.
        if (enabled)
        {
            // The key and certificate rows are added only when SSL is enabled, so a disabled
            // instance prints a single row.
            tableBuilder.addCell("Private key").addCell(privateKey);
            tableBuilder.addCell("Certificate").addCell(certificate);
        }
    }
}
