/*
 * Builder that makes the S3 builder produce IbmS3Client instances: build hands the SDK client
 * parameters, together with the resolved S3 options, to createS3Client.
 */
package io.zalnetia;

import com.ibm.cloud.objectstorage.client.AwsSyncClientParams;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3Builder;

public class IbmS3ClientBuilder extends AmazonS3Builder {
    /**
     * The resolved options reach the IbmS3Client constructor, which also keeps its own copy for
     * the region and endpoint helpers.
     */
    protected AmazonS3 createS3Client(AwsSyncClientParams clientParams) {
        return new IbmS3Client(clientParams, this.resolveS3ClientOptions());
    }

    public static IbmS3ClientBuilder newBuilder() {
        return new IbmS3ClientBuilder();
    }

    public static AmazonS3 buildDefault() {
        // Uses builder defaults, since nothing is set before build.
        return (AmazonS3) newBuilder().build();
    }

    @Override
    protected Object build(AwsSyncClientParams clientParams) {
        return this.createS3Client(clientParams);
    }
}
