package com.valrinex.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold parsed message contents, including description, code, name, state.
 */
class TransferUnitInfo {
  protected static Logger LOGGER = LoggerFactory.getLogger(TransferUnitInfo.class);

  int errCode;
  String errDescription;
  String name;
  FileState state;

  /**
   * Defaults mean no error: code 0, empty description, IDLE state.
   */
  TransferUnitInfo() {
    errCode = 0;
    errDescription = "";
    name = null;
    state = FileState.IDLE;
  }

  /**
   * Get the transfer unit error code, or 0 if none.
   * 
   * @return the code associated with the error that this info object contains.
   */
  public int getErrCode() {
    return errCode;
  }

  /**
   * Get the transfer unit error string, or empty "" if none.
   * 
   * @return a string representing the error that this info object contains.
   */
  public String getErrDescription() {
    return errDescription;
  }

  /**
   * Get the name of file or channel that transfer unit refers to.
   * 
   * @return a string representing the transfer unit's name.
   */
  public String getName() {
    return name;
  }

  /**
   * Get the present state of this transfer unit.
   * 
   * @return a FileState object representing the present state of this transfer.
   */
  public FileState getState() {
    return state;
  }

  protected void processFasp1MgmtMessage(FaspMessage message) {
    // The name is always taken from the file field. Message types other than the three below leave
    // the state unchanged.
    name = message.getFile();
    if (message.getType() == FaspMessage.Type.FILEERROR) {
      state = FileState.FAILED;
      // Integer.parseInt throws NumberFormatException for a non-numeric code, and it is not caught
      // here.
      errCode = Integer.parseInt(message.getCode());
      errDescription = message.getDescription();
    } else if (message.getType() == FaspMessage.Type.STATS) {
      state = FileState.TRANSFERRING;
    } else if (message.getType() == FaspMessage.Type.STOP) {
      state = FileState.FINISHED;
    }
  }

  protected void processFasp2MgmtMessage(FaspMessage message) {

    // An empty file name means the unit is a channel, so the channel name is used instead.
    if (message.getFile().length() > 0) {
      name = message.getFile();
    } else {
      name = message.getChannel();
    }
    if (message.getType() == FaspMessage.Type.FILEERROR) {
      state = FileState.FAILED;
      errCode = Integer.parseInt(message.getCode());
      errDescription = message.getDescription();
    } else if (message.getType() == FaspMessage.Type.STATS) {
      state = FileState.TRANSFERRING;
    } else if (message.getType() == FaspMessage.Type.STOP) {
      state = FileState.FINISHED;
    } else if (message.getType() == FaspMessage.Type.SKIP) {
      state = FileState.SKIPPED;
    }
  }
}
