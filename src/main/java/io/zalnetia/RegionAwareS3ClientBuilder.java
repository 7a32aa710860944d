package io.zalnetia;

import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.auth.AWSCredentialsProvider;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;
import com.ibm.cloud.objectstorage.services.s3.S3ClientOptions;

import java.util.Objects;

/**
 * Builds a {@link RegionAwareS3Client} for one endpoint, signing for the endpoint's region.
 */
public class RegionAwareS3ClientBuilder {

    private AWSCredentialsProvider credentials;
    private AwsClientBuilder.EndpointConfiguration endpointConfiguration;
    private boolean pathStyleAccess;
    private ClientConfiguration clientConfiguration = new ClientConfiguration();

    public static RegionAwareS3ClientBuilder newBuilder() {
        return new RegionAwareS3ClientBuilder();
    }

    public void setCredentials(AWSCredentialsProvider credentials) {
        this.credentials = credentials;
    }

    public void setEndpointConfiguration(AwsClientBuilder.EndpointConfiguration endpointConfiguration) {
        this.endpointConfiguration = endpointConfiguration;
    }

    public void setPathStyleAccessEnabled(boolean pathStyleAccess) {
        this.pathStyleAccess = pathStyleAccess;
    }

    public void setClientConfiguration(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public RegionAwareS3Client build() {
        var client = new RegionAwareS3Client(Objects.requireNonNull(credentials, "credentials"), clientConfiguration);
        if (endpointConfiguration != null) {
            client.setEndpoint(endpointConfiguration.getServiceEndpoint());
            if (endpointConfiguration.getSigningRegion() != null) {
                client.setSignerRegionOverride(endpointConfiguration.getSigningRegion());
            }
        }
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(pathStyleAccess).build());
        return client;
    }
}
