package com.valrinex.faspmanager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

/**
 * The parameters of a transfer. Applications set the public fields and hand the object to a
 * TransferOrder or StreamOrder; a null field leaves its option out of ascp's command line.
 */
public class XferParams {
	public Policy policy = Policy.DEFAULT;
	/** Target rate in kbps; 0 leaves it to ascp. */
	public int targetRateKbps = 0;
	/** Minimum rate in kbps; 0 leaves it to ascp. */
	public int minimumRateKbps = 0;
	public Encryption encryption = Encryption.DEFAULT;
	public Overwrite overwrite = Overwrite.DEFAULT;
	public Resume resumeCheck = null;
	public SymLinkPolicy symlinkPolicy = null;
	public Manifest manifest = Manifest.DEFAULT;
	/** Folder where a text manifest is written. */
	public String manifestPath = null;
	public DeleteSource deleteSource = DeleteSource.DEFAULT;
	public ContentProtection contentProtection = ContentProtection.DEFAULT;
	/** Passphrase of content protection; it goes to ascp by the environment. */
	public String contentProtectionPass = null;
	public FaspProxy proxy = null;
	public HTTPFallback httpFallback = null;
	public AclOption aclOption = null;
	public ExtendedAttributesOption extendedAttributesOption = null;
	/** Tags reported back in the session's stats, with the transfer id and retry number added. */
	public JsonObject tags = null;
	/** A persistent session stays open for sources added after it starts. */
	public boolean persist = false;
	/** Reported back by ascp; the manager finds the session's stats by it. */
	public String cookie = null;
	public String destinationRoot = null;
	public Version faspVersion = Version.DEFAULT;

	/**
	 * @return the destination root, or "." when none is set.
	 */
	public String getDestinationRoot() {
		return destinationRoot == null ? "." : destinationRoot;
	}

	/**
	 * @return the first problem of these parameters, or null when there is none.
	 */
	String validate() {
		if (targetRateKbps < 0 || minimumRateKbps < 0) {
			return "Transfer rates cannot be negative.";
		}
		if (targetRateKbps > 0 && minimumRateKbps > targetRateKbps) {
			return "The minimum rate cannot be above the target rate.";
		}
		if (contentProtection != null && contentProtection != ContentProtection.OFF
				&& (contentProtectionPass == null || contentProtectionPass.isEmpty())) {
			return "Content protection needs a passphrase.";
		}
		if (manifest == Manifest.TEXT && (manifestPath == null || manifestPath.isEmpty())) {
			return "A text manifest needs a manifest path.";
		}
		return null;
	}

	/**
	 * Builds ascp's options for these parameters. The transfer id and retry number go in the
	 * tags.
	 */
	List<AscpParameter> buildCommandLineParams(Mode mode, UUID xferId, int xferRetry) {
		List<AscpParameter> params = new ArrayList<>();
		if (policy != null) {
			params.add(new AscpParameter(AscpOption.Policy, policy.getCommandLineOption()));
		}
		if (targetRateKbps > 0) {
			params.add(new AscpParameter(AscpOption.MaxTransferRate, targetRateKbps));
		}
		if (minimumRateKbps > 0) {
			params.add(new AscpParameter(AscpOption.MinTransferRate, minimumRateKbps));
		}
		if (encryption == Encryption.NONE) {
			params.add(new AscpParameter(AscpOption.DisableEncryption));
		} else if (encryption != null && !encryption.getCommandLineOption().isEmpty()) {
			params.add(new AscpParameter(AscpOption.Cipher, encryption.getCommandLineOption()));
		}
		if (overwrite != null) {
			params.add(new AscpParameter(AscpOption.Overwrite, overwrite.getCommandLineOption()));
		}
		if (resumeCheck != null) {
			params.add(new AscpParameter(AscpOption.ResumeLevel, resumeCheck));
		}
		if (symlinkPolicy != null) {
			params.add(new AscpParameter(AscpOption.SymbolicLinks, symlinkPolicy));
		}
		if (manifest != null) {
			params.add(new AscpParameter(AscpOption.FileManifest, manifest.getCommandLineOption()));
		}
		if (manifestPath != null) {
			params.add(new AscpParameter(AscpOption.FileManifestPath, manifestPath));
		}
		// Each entry names an option, as "RemoveAfterTransfer=yes".
		if (deleteSource != null && !deleteSource.commandLineOption.isEmpty()) {
			for (String entry : deleteSource.commandLineOption.split(",")) {
				params.add(new AscpParameter(AscpOption.valueOf(entry.split("=")[0])));
			}
		}
		if (contentProtection != null && contentProtection != ContentProtection.OFF) {
			params.add(new AscpParameter(AscpOption.FileCrypt, contentProtection.getCommandLineOption()));
		}
		if (proxy != null) {
			params.add(new AscpParameter(AscpOption.Proxy, proxy));
		}
		if (httpFallback != null) {
			params.addAll(httpFallback.buildCommandLineParams());
		}
		if (aclOption != null) {
			params.addAll(aclOption.buildCommandLineParams());
		}
		if (extendedAttributesOption != null) {
			params.addAll(extendedAttributesOption.buildCommandLineParams());
		}
		JsonObject allTags = tags == null ? new JsonObject() : tags.deepCopy();
		if (xferId != null) {
			allTags.addProperty("xfer_id", xferId.toString());
			allTags.addProperty("xfer_retry", xferRetry);
		}
		if (allTags.size() > 0) {
			params.add(new AscpParameter(AscpOption.Tags64,
					Base64.getEncoder().encodeToString(allTags.toString().getBytes(StandardCharsets.UTF_8))));
		}
		return params;
	}
}
