package com.valrinex.faspmanager;

/**
 * Enumeration for symbolic link handling
 */
public enum SymLinkPolicy {
    /**
     * Follow symlinks.
     */
    FOLLOW("Follow","follow"),
    /**
     * Skip symlinks.
     */
    SKIP("Skip","skip"),
    /**
     * Copy symlinks.
     */
    COPY("Copy","copy"),
    /**
     * Copy symlinks with force.
     */
    COPY_FORCE("Force Copy","copy+force");

    /**
     * This is display text; the command-line value is kept separately.
     */
    private String description; 
    private String commandLineOption;
    
    SymLinkPolicy(String description, String commandLineOption)
    {
      this.description = description;
      this.commandLineOption = commandLineOption;
    }
    
    public String getDescription() {
    	return description;
    }
    
    /**
     * Returns the ascp option value, for example "copy+force", not the description or the constant
     * name.
     */
    @Override
    public String toString() {
    	return commandLineOption;
    }

}
