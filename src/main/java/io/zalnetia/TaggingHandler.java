/*
 * Keeps S3 object tags as user metadata entries whose keys start with "S3_", and serves the get,
 * put and delete tagging calls on top of them. readTags strips the prefix to rebuild tags, while
 * put and delete first remove every prefixed entry through clearTags and then save the node. Reads
 * are refused for suspended buckets and writes for archived ones. Each call resolves the object
 * with an empty version id.
 */
package io.zalnetia;

import static io.zalnetia.common.Loggers.REQUEST_LOG;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3ResponseWriter;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.vertx.core.http.HttpServerResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaggingHandler {
	protected static final String TAG_PREFIX = "S3_";

	/**
	 * Example: a metadata entry "S3_color" with bytes of "blue" yields Tag("color", "blue"). Keys
	 * without the prefix are skipped, and the order follows the metadata map's key set.
	 */
	protected static List<Tag> readTags(FileNode node) {
		List<Tag> tags = new ArrayList<>();
		Map<String, byte[]> metadata = node.getUserMetadata();

		for (String key: metadata.keySet()) {
			if (key.startsWith(TAG_PREFIX)) {
				String tagKey = key.substring(TAG_PREFIX.length());
				String value = new String(metadata.get(key), ZalnetiaSettings.CHARSET);

				tags.add(new Tag(tagKey, value));
			}
		}

		return tags;
	}

	public static void getTagging(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		HttpServerResponse response = request.getResponse();
		response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("TAGGING GET REQUEST");
		}

		String fileName = ObjectStore.getInstance().buildPath(bucketName, bucket, key);

		if (ObjectStore.getInstance().isBucketSuspended(fileName)) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}

		FileNode node = S3ObjectUtils.resolveObjectKey(fileName, "").getNode();

		List<Tag> tags = readTags(node);
		Tagging2 tagging = new Tagging2(tags);

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("tagging get reply = '{}'", tagging.toXml());
		}

		response.end(tagging.toXml());
	}

	public static void putTagging(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		ObjectStore store = ObjectStore.getInstance();
		S3ResponseWriter response = request.getResponse();

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("TAGGING PUT REQUEST");
		}

		String fileName = store.buildPath(bucketName, bucket, key);

		if (store.isBucketArchived(fileName)) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}

		// The node is resolved before the body arrives, and the handler later changes and saves
		// that same node.
		FileNode node = S3ObjectUtils.resolveObjectKey(fileName, "").getNode();

		request.getRequest().bodyHandler(body -> {
			try {
				XmlMapper mapper = new XmlMapper();
				// Parsing comes before clearTags, so malformed XML leaves the existing tags
				// untouched.
				Tagging tagging = mapper.readValue(body.toString(), Tagging.class);
				if (S3Routes.debugEnabled) {
					REQUEST_LOG.info("tagging put body = '{}'", tagging.toXml());
				}

				// Clearing first makes put a full replacement: tags missing from the body are
				// removed, and a body with no tag list leaves the object with no tags.
				clearTags(node);

				if (tagging.tags != null) {
					for (Tag tag: tagging.tags) {
						// A tag without a value is stored as an empty string, not skipped.
						node.putMetadata(TAG_PREFIX + tag.key, (tag.value == null ? "" : tag.value).getBytes(ZalnetiaSettings.CHARSET), true);
					}
				}

				store.getCore().saveNode(node);
				request.setCommonHeaders();

				response.end();
			} catch (IOException e) {
				RequestException rex = new RequestException(RequestException.Type.MalformedXML);
				rex.writeTo(request);
			}
		});
	}

	public static void deleteTagging(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		HttpServerResponse response = request.getResponse();

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("TAGGING DELETION REQUEST");
		}

		ObjectStore store = ObjectStore.getInstance();
		String fileName = store.buildPath(bucketName, bucket, key);

		if (store.isBucketArchived(fileName)) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}

		FileNode node = S3ObjectUtils.resolveObjectKey(fileName, "").getNode();

		clearTags(node);
		store.getCore().saveNode(node);
		request.setCommonHeaders();

		response.end();
	}

	/**
	 * Walks a list copied from the key set before any removal, so removing entries does not alter
	 * the collection being iterated.
	 */
	protected static void clearTags(FileNode node) {
		List<String> tagList = new ArrayList<>(node.getUserMetadata().keySet());
		int tagLen = tagList.size();

		for (int x = 0; x < tagLen; x++) {
			String mdKey = tagList.get(x);

			if (mdKey.startsWith(TAG_PREFIX)) {
				node.removeMetadata(mdKey);
			}
		}
	}
}
