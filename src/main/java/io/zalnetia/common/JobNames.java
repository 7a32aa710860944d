/*
 * Defines job names as shared string constants so that every user of a name refers to the same
 * text; the class holds no state or logic.
 */
package io.zalnetia.common;

public class JobNames {

	/**
	 * Each value apart from the two upper-case ones below is spelled exactly like its field name.
	 */
	public static final String uploadData = "uploadData";
	public static final String downloadData = "downloadData";
	public static final String validateAndPrepareCache = "validateAndPrepareCache";
	public static final String versionCalc = "versionCalc";
	public static final String readFully = "readFully";
	public static final String lru = "lru";
	public static final String delCommit = "delCommit";
	public static final String openClose = "openClose";
	public static final String handleClean = "handleClean";
	public static final String cacheDiskState = "cacheDiskState";
	public static final String restore = "restore";
	public static final String newDummy = "newDummy";
	public static final String actPaths = "actPaths";
	public static final String cacheBlockUpdate = "cacheBlockUpdate";
	/**
	 * These two values are upper-case with underscores and differ from their field names, so code
	 * matching on the text must use "UPDATE_NITRITE_INODE_PAIR" and "LOOKUP_FRAGMENT".
	 */
	public static final String updateNitriteInodePair = "UPDATE_NITRITE_INODE_PAIR";
	public static final String lookupFragment = "LOOKUP_FRAGMENT";
	public static final String downloadFragmentOnDemand = "downloadFragmentOnDemand";
	public static final String folderBuild = "folderBuild";
	public static final String replBlocks = "replBlocks";
	public static final String s3AsyncOp = "s3AsyncOp";
	public static final String fragAggr = "fragAggr";
	public static final String aggrObj = "aggrObj";
	public static final String metaOrFragsBackup = "metaOrFragsBackup";
	public static final String fragAggrDownloadOnDemand = "fragAggrDownloadOnDemand";
	public static final String jobVolatileStores = "jobVolatileStores";
	public static final String versionDel = "versionDel";
	public static final String cacheMig = "cacheMig";
	public static final String blockRec = "blockRec";
	public static final String atomicCheck = "atomicCheck";
	public static final String tvlNodes = "tvlNodes";
}
