package com.valrinex.faspmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transfer order specifies how to connect to a Aspera server and the files to transfer.
 */
public class TransferOrder {
  private static final Logger LOGGER = LoggerFactory.getLogger(TransferOrder.class);

  private FileTransferLocation destination; // Destination of the file(s) transfer

  private FileTransferLocation source; // Source of files to be transferred

  private XferParams xferParams;

  private Mode mode;

  private String[] excludes;
  private String[] includes;

  /**
   * Constructs a TransferOrder for uploading to a server.
   * 
   * @param source Source of files to be transferred. If this is a remote source, then the source Host properties need to be
   *        populated.
   * @param destination Destination of the file(s) transfer. If this is a remote destination, then the destination Host
   *        properties need to be populated.
   * @param xferParams Parameters for ascp
   */
  public TransferOrder(LocalLocation source, RemoteLocation destination, XferParams xferParams) {
    // Non-short-circuit "|" evaluates all three checks, and the message reports every argument.
    if (source == null | destination == null | xferParams == null) {
      throw new IllegalArgumentException("Null argument is not allowed: source [" + source + "] destination ["
          + destination + "] XferParams [" + xferParams + "]");
    }
    this.source = source;
    this.destination = destination;
    this.xferParams = xferParams;
    // The direction is fixed by which overload was called: local to remote is Send.
    this.mode = Mode.Send;

  }

  /**
   * Constructs a TransferOrder for downloading from a server.
   * 
   * @param source Source of files to be transferred. If this is a remote source, then the source Host properties need to be
   *        populated.
   * @param destination Destination of the file(s) transfer. If this is a remote destination, then the destination Host
   *        properties need to be populated.
   * @param xferParams Parameters for ascp
   */
  public TransferOrder(RemoteLocation source, LocalLocation destination, XferParams xferParams) {
    if (source == null | destination == null | xferParams == null) {
      throw new IllegalArgumentException("Null argument is not allowed: source [" + source + "] destination ["
          + destination + "] XferParams [" + xferParams + "]");
    }

    this.source = source;
    this.destination = destination;
    this.xferParams = xferParams;
    // Remote to local is Receive.
    this.mode = Mode.Receive;
  }

  protected List<AscpParameter> buildCommandLineParams(UUID xferId) {
    // Retry count 0 means the first attempt.
    return buildCommandLineParams(xferId, 0);
  }

  protected List<AscpParameter> buildCommandLineParams(UUID xferId, int xferRetry) {

    List<AscpParameter> params = new ArrayList<>();

    // Transfer direction
    params.add(new AscpParameter(AscpOption.Mode, mode));

    // The constructors make exactly one side remote. If setSource or setDestination leaves neither
    // side a RemoteLocation, this cast throws ClassCastException.
    RemoteLocation remote;
    if (source instanceof RemoteLocation) {
      remote = (RemoteLocation) source;
    } else {
      remote = (RemoteLocation) destination;
    }

    if (remote.isIPv6Host()) {
      params.add(new AscpParameter(AscpOption.EnableIpv6));
    }

    params.add(new AscpParameter(AscpOption.Quiet));

    // Add Transfer Parameters (transfer policies)
    params.addAll(xferParams.buildCommandLineParams(mode, xferId, xferRetry));
    if (excludes != null) {
      for (String pattern : excludes) {
        params.add(new AscpParameter(AscpOption.ExcludePattern, pattern));
      }
    }
    if (includes != null) {
      for (String pattern : includes) {
        params.add(new AscpParameter(AscpOption.IncludePattern, pattern));
      }
    }

    // Add Host Parameters
    if (StringUtils.isNotBlank(remote.getIdentity())) {
      params.add(new AscpParameter(AscpOption.PrivateKeyFile, remote.getIdentity()));
    }

    params.add(new AscpParameter(AscpOption.User, remote.getUser()));

    params.add(new AscpParameter(AscpOption.Host, remote.getHost()));

    // A persistent session gets Keepalive and never a byte range. The range applies only to
    // non-persistent downloads.
    if (xferParams.persist) {
      params.add(new AscpParameter(AscpOption.Keepalive));
    } else if (source instanceof RemoteLocation) {
      RemoteLocation remoteLocation = (RemoteLocation) source;

      // Add range for downloads
      if (remoteLocation.getByteRange() != null) {
        params.add(new AscpParameter(AscpOption.PartialFileTransfer, remoteLocation.getByteRange()));
      }
    }

    // Add Source Parameters (paths)
    params.addAll(source.buildCommandLineParams());

    // Add Destination Parameters (destinations)
    String destinationRoot = xferParams.getDestinationRoot();

    // a "." root is replaced by the destination's first path if there is one; a blank root becomes "."
    if ((StringUtils.equals(destinationRoot, ".") && !StringUtils.isBlank(destination.getFirstPath()))) {
      // Example: root "." with first destination path "/in" becomes "/in".
      destinationRoot = destination.getFirstPath();
    }
    if (StringUtils.isBlank(destinationRoot)) {
      destinationRoot = ".";
    }

    // Destination is always the last parameter added.
    params.add(new AscpParameter(AscpOption.Destination, destinationRoot));

    return params;
  }

  /**
   * @return The file transfer location that is the client location.
   */
  public FileTransferLocation getClient() {
    // The client is whichever side is not remote.
    if (source instanceof RemoteLocation) {
      return destination;
    }

    return source;
  }

  /**
   * @return destination of the file(s) transfer.
   */
  public FileTransferLocation getDestination() {
    return destination;
  }

  /**
   * @return The remoteLocation that is the server location.
   */
  public RemoteLocation getServer() {
    if (source instanceof RemoteLocation) {
      return (RemoteLocation) source;
    }

    // Throws ClassCastException if neither side is a RemoteLocation.
    return (RemoteLocation) destination;
  }

  /**
   * @return source of files to be transferred.
   */
  public FileTransferLocation getSource() {
    return source;
  }

  /**
   * @return Parameters for ascp.
   */
  public XferParams getXferParams() {
    return xferParams;
  }

  public boolean isUpload() {
    return mode == Mode.Send;
  }

  /**
   * There is no null check here, unlike the constructors. Mode is not recomputed, so changing
   * locations keeps the original direction.
   */
  public void setDestination(FileTransferLocation destination) {
    this.destination = destination;
  }

  public void setSource(FileTransferLocation source) {
    this.source = source;
  }

  protected void setXferParams(XferParams xferParams) {
    this.xferParams = xferParams;
  }

  /**
   * Checks run in order and the first failure is thrown. Exact class comparison means subclasses
   * of the location types pass the local/remote pairing check.
   */
  public void validate() throws ValidationException {
    // must have one local and one remote location
    if ((source.getClass() == RemoteLocation.class && destination.getClass() == RemoteLocation.class)
        || (source.getClass() == LocalLocation.class && destination.getClass() == LocalLocation.class)) {
      throw new ValidationException(
          "The source and destination locations must consist of one local location and one remote location.");
    }

    // Persistent sessions must carry no paths. Otherwise the first source path must be non-empty.
    if (xferParams.persist && (source.getFirstPath().length() > 0 || destination.getPaths().size() > 0)) {
      throw new ValidationException(
          "When starting a persistent transfer do not specify any " + "paths on the source/destination object");
    } else if (!xferParams.persist && source.getFirstPath().length() <= 0) {
      throw new ValidationException("There must be at least one source path or source/destination pair.");
    }

    String validationError = xferParams.validate();
    if (validationError != null) {
      throw new ValidationException(validationError);
    }

    if (xferParams.faspVersion == null) {
      throw new ValidationException("The faspVersion must be specified.");
    }

    // check enc at rest
    if (xferParams.contentProtection == ContentProtection.ENCRYPT && !isUpload()) {
      throw new ValidationException("Content protection (encryption at " + "rest) is only supported for uploads.");
    }
    if (xferParams.contentProtection == ContentProtection.DECRYPT && isUpload()) {
      throw new ValidationException("Decryption of protected content is " + "only supported for downloads.");
    }

    // Verify the paths on both sides.
    if (xferParams.persist && (source.getPaths().size() > 0 || destination.getPaths().size() > 0)) {
      throw new ValidationException("When starting a persistent transfer do not specify any "
          + "paths on the source/destination object");
    }

    if (!xferParams.persist) {
      if (source.getPaths().size() < 1) {
        throw new ValidationException("At least one source path is required");
      }
      // A missing destination path with no root is only logged; getDestinationRoot supplies the
      // value used.
      if (destination.getPaths().size() < 1 && xferParams.destinationRoot == null) {
        LOGGER.debug("No destination path supplied, using: " + xferParams.getDestinationRoot());
      }
    }
  }
  
  /**
   * set files to exclude
   * @param excludes Files to be excluded from the file transfer.
   */
  public void excludeFiles(String[] excludes)
  {
	  // The array is stored by reference, so later changes to the caller's array show here.
	  this.excludes = excludes;
  }
  
  /**
   * set files to include
   * @param includes Files to be included in the file transfer.
   */
  public void includeFiles(String[] includes)
  {
	  this.includes = includes;
  }
}
