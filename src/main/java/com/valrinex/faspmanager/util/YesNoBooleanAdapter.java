/*
 * Converts between XML text and Boolean for JAXB: only the exact text yes reads as true, any other
 * non-null text reads as false, and null stays null both ways.
 */
package com.valrinex.faspmanager.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class YesNoBooleanAdapter extends XmlAdapter<String, Boolean> {

  @Override
  public Boolean unmarshal(String value) {
    return value == null ? null : value.equals("yes");
  }

  @Override
  public String marshal(Boolean value) {
    return value == null ? null : value.booleanValue() ? "yes" : "no";
  }

}
