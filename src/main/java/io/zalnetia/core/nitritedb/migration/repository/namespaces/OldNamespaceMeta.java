/*
 * Holds namespace metadata as a mutable bean and converts it to and from a JSON byte array with
 * Jackson. buildFromJson fills the fields from a JSON object, and serializeToJson writes the same
 * keys back, so the two methods must agree on key names. Those names include "root" for rootInode
 * and "kpus" for the pkus map. Public keys travel as text, written with RsaCrypto.encodeKey and
 * read with RsaCrypto.parsePublicKey.
 */
package io.zalnetia.core.nitritedb.migration.repository.namespaces;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.RsaCrypto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Key;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OldNamespaceMeta {
    private long rootInode;
    private String nsHash;
    private String keyHash;
    private long cloudVersion;
    private long[] lastModified;
    private Map<String, PublicKey> pkus;

    public long getRootInode() {
        return rootInode;
    }

    public void setRootInode(long rootInode) {
        this.rootInode = rootInode;
    }

    public String getNsHash() {
        return nsHash;
    }

    public void setNsHash(String nsHash) {
        this.nsHash = nsHash;
    }

    public String getKeyHash() {
        return keyHash;
    }

    public void setKeyHash(String keyHash) {
        this.keyHash = keyHash;
    }

    public long getCloudVersion() {
        return cloudVersion;
    }

    public void setCloudVersion(long cloudVersion) {
        this.cloudVersion = cloudVersion;
    }

    public long[] getLastModified() {
        return lastModified;
    }

    public void setLastModified(long[] lastModified) {
        this.lastModified = lastModified;
    }

    public Map<String, PublicKey> getPkus() {
        return pkus;
    }

    public void setPkus(Map<String, PublicKey> pkus) {
        this.pkus = pkus;
    }

    /**
     * The top-level JSON must be an object, or the cast throws ClassCastException. Any parse
     * failure is rethrown as UncheckedIOException.
     */
    public void buildFromJson(byte[] contents) {
        try {
            var objectMapper = new ObjectMapper();

            // Get root node
            var root = (ObjectNode) objectMapper.readTree(contents);

            // These four keys, and lastModified and kpus below, must all be present. get returns
            // null for a missing key, and the next call on that null throws NullPointerException;
            // for example {"root":7,…,"cloudVersion":3} sets rootInode to 7 and cloudVersion to 3.
            rootInode = root.get("root").asLong();
            nsHash = root.get("nsHash").asText();
            keyHash = root.get("keyHash").asText();
            cloudVersion = root.get("cloudVersion").asLong();

            // Get 'lastModified' array
            var lastModifiedNode = root.get("lastModified");

            // When the value is not an array, lastModified keeps whatever it held before. An array
            // such as [10, 20] becomes a new long[] {10, 20}.
            if (lastModifiedNode.isArray()) {
                lastModified = new long[lastModifiedNode.size()];

                for (int i = 0; i < lastModifiedNode.size(); i++) {
                    lastModified[i] = lastModifiedNode.get(i).asLong();
                }
            }

            // Get "kpus" array
            var kpusNode = root.get("kpus");

            if (kpusNode.isArray()) {
                // A fresh map replaces the old one. Each array element must be an object with key
                // and value texts, and a repeated key keeps the last entry.
                pkus = new HashMap<>();

                for (int i = 0; i < kpusNode.size(); i++) {
                    var obj = (ObjectNode) kpusNode.get(i);

                    var key = obj.get("key").asText();
                    var value = obj.get("value").asText();
                    pkus.put(key, RsaCrypto.parsePublicKey(value));
                }
            }
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * lastModified and pkus must be set before this is called, since both loops throw
     * NullPointerException on null. The kpus array follows the map's iteration order, so equal
     * content can produce different output bytes.
     */
    public byte[] serializeToJson() {
        var root = JsonNodeFactory.instance.objectNode();
        root.put("root", rootInode);
        root.put("nsHash", nsHash);
        root.put("keyHash", keyHash);
        root.put("cloudVersion", cloudVersion);

        var lastModifiedNode = JsonNodeFactory.instance.arrayNode();

        for (long l : lastModified) {
            lastModifiedNode.add(l);
        }

        root.set("lastModified", lastModifiedNode);

        var pkusNode = JsonNodeFactory.instance.arrayNode();

        for (var entry : this.pkus.entrySet()) {
            var obj = JsonNodeFactory.instance.objectNode();
            obj.put("key", entry.getKey());
            obj.put("value", RsaCrypto.encodeKey(entry.getValue()));
            pkusNode.add(obj);
        }

        root.set("kpus", pkusNode);

        // If Jackson fails to write, the exception is dropped and null is returned, so callers
        // must handle a null result.
        try {
            var objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
        }

        return null;
    }

    @Override
    public String toString() {
        return "OldNamespaceMeta [rootInode=" + rootInode + ", nsHash=" + nsHash + ", keyHash=" + keyHash
                + ", cloudVersion=" + cloudVersion + ", lastModified=" + Arrays.toString(lastModified) + ", pkus="
                + pkus + "]";
    }
}
