/*
 * Converts between XML text and Integer for JAXB: the word unlimited and null both read as null,
 * and a null Integer is written as unlimited.
 */
package com.valrinex.faspmanager.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IntegerOrUnlimitedAdapter extends XmlAdapter<String, Integer> {

  private static final String UNLIMITED = "unlimited";

  @Override
  public Integer unmarshal(String value) throws Exception {
    if(value == null || value.equals(UNLIMITED)) return null;
    // Text that is not a decimal int makes Integer.valueOf throw NumberFormatException.
    return Integer.valueOf(value);
  }

  @Override
  public String marshal(Integer value) throws Exception {
    if(value == null) return UNLIMITED;
    return value.toString();
  }

}
