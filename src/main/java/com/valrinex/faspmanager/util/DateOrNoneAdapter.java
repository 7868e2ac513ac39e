/*
 * Converts between XML text and Date for JAXB: a null date is written as none, and none or null
 * reads back as null. Any other text goes through License.DATE_FORMAT.
 */
package com.valrinex.faspmanager.util;

import com.valrinex.faspmanager.License;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateOrNoneAdapter extends XmlAdapter<String, Date> {

  private static final String NONE = "none";

  @Override
  public Date unmarshal(String value) throws Exception {
    if(value == null || value.equals(NONE)) return null;
    return License.DATE_FORMAT.parse(value);
  }

  @Override
  public String marshal(Date value) throws Exception {
    if(value == null) return NONE;
    return License.DATE_FORMAT.format(value);
  }

}
