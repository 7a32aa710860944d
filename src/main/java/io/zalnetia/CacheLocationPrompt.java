/*
 * Builds cache settings from console prompts: a local folder path or the details of a network
 * share, optionally followed by a size limit or an encryption flag. promptCacheConfig and
 * promptEncryptionConfig share the two location prompts. editCacheLocation asks for the same share
 * fields again, using the existing network location's values as defaults, and returns them as a
 * ShareMountConfig. Each prompt can return null when cancelled, and each method stops and returns
 * null at the first null answer.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.cache.CacheLocationInfo;
import io.zalnetia.common.model.cache.FeCache;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.cache.ShareMountConfig;
import io.zalnetia.common.model.location.CacheLocation;
import io.zalnetia.common.model.location.LocalCacheLocation;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.zalnetia.common.util.ByteSizes;

import java.nio.file.Path;

public class CacheLocationPrompt {
    private final CLIClient cli;

    public CacheLocationPrompt(CLIClient cli) {
        this.cli = cli;
    }

    /**
     * Asks for a path with no default; the location's second constructor argument is left null.
     */
    private CacheLocation promptLocalLocation() {
        Path path = CliPrompts.promptFilePath(cli, "Cache location", null);
        if (path == null) return null;
        return new LocalCacheLocation(path.toString(), null);
    }

    /**
     * An empty domain is the default. A blank username means anonymous access, and the password
     * then stays an empty string without a prompt.
     */
    private CacheLocation promptNetworkLocation() {
        String hostname = CliPrompts.promptString(cli, "Hostname", (String) null);
        if (hostname == null) return null;
        String domain = LineInput.readWithCompletion("Domain", "", null);
        if (domain == null) return null;
        String shareName = CliPrompts.promptShareName(cli, null);
        if (shareName == null) return null;
        // An empty relative path selects the whole share, as this message tells the user.
        cli.print("Enter the relative path to the share name\nor an empty path to use the whole share content");
        Path relativePath = CliPrompts.promptPath(cli, "Relative path", null);
        if (relativePath == null) return null;
        String username = LineInput.readLine("Username (blank for anonymous)");
        if (username == null) return null;
        String password = "";
        if (!username.isEmpty()) {
            password = CliPrompts.promptString(cli, "Password");
            if (password == null) return null;
        }
        return new SmbCacheLocation(hostname, domain, shareName, username, password, relativePath.toString());
    }

    public FeCacheSettings promptCacheConfig() {
        // The capital letter in "Ln" marks the default choice; any answer other than "L" leads to
        // the network prompts.
        String mode = LineInput.askLetter("(L)ocal or (N)etwork folder", "Ln");
        if (mode == null) return null;
        CacheLocation location = mode.equals("L") ? promptLocalLocation() : promptNetworkLocation();
        if (location == null) return null;

        // Blank input gives a null size with the whole-disk flag set; any other text goes through
        // ByteSizes.parseSize with the flag cleared.
        String cacheSize = LineInput.readLine("cache size (blank for whole disk)");
        if (cacheSize == null) return null;

        return cacheSize.isBlank()
                ? new FeCacheSettings(location, null, true)
                : new FeCacheSettings(location, ByteSizes.parseSize(cacheSize), false);
    }

    /**
     * The cast requires the cache to have a network location; any other location type throws
     * ClassCastException here.
     */
    public ShareMountConfig editCacheLocation(FeCache cache) {
        SmbCacheLocation location = (SmbCacheLocation) cache.getLocation();

        String hostname = CliPrompts.promptString(cli, "Hostname", location.getHostname());
        if (hostname == null) return null;
        String domain = LineInput.readWithCompletion("Domain", location.getDomain(), null);
        if (domain == null) return null;
        String shareName = CliPrompts.promptShareName(cli, location.getShareName());
        if (shareName == null) return null;
        cli.print("Enter the relative path to the share name\nor an empty path to use the whole share content");
        Path relativePath = CliPrompts.promptPath(cli, "Relative path", location.getRelativePath());
        if (relativePath == null) return null;
        String username = LineInput.readWithCompletion("Username (blank for anonymous)", location.getUsername(), null);
        if (username == null) return null;
        // Null means keep the current password. Blank input is turned into null so setPassword is
        // skipped, and an anonymous username never asks for a password at all.
        String password = null;
        if (!username.isEmpty()) {
            password = LineInput.readSecret("New password (leave blank to keep current)");
            if (password == null) return null;
            if (password.isBlank()) password = null;
        }

        // Created empty and then filled field by field; the password is set only when a new one
        // was entered.
        ShareMountConfig shareMountConfig = new ShareMountConfig(null, null);
        shareMountConfig.setHostname(hostname);
        shareMountConfig.setDomain(domain);
        shareMountConfig.setShareName(shareName);
        shareMountConfig.setRelativePath(relativePath.toString());
        shareMountConfig.setUsername(username);
        if (password != null) shareMountConfig.setPassword(password);
        return shareMountConfig;
    }

    public CacheLocationInfo promptEncryptionConfig() {
        String mode = LineInput.askLetter("(L)ocal or (N)etwork folder", "Ln");
        if (mode == null) return null;
        CacheLocation location = mode.equals("L") ? promptLocalLocation() : promptNetworkLocation();
        if (location == null) return null;

        // Defaults to yes; only "Y" counts as encrypted.
        String encryptedStr = LineInput.askLetter("Was cache encryption enabled? (Y)es or (N)o", "Yn");
        if (encryptedStr == null) return null;
        boolean encrypted = encryptedStr.equals("Y");

        return new CacheLocationInfo(location, encrypted);
    }
}
