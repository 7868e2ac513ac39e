/*
 * Holds a license document bound from XML by JAXB: the root element license carries a version
 * attribute plus child elements for three identifiers, an expiration date, three numeric limits
 * and seven yes/no feature flags. Type adapters turn each element's text into a Date, Integer or
 * Boolean before it lands in the annotated private field. The class has only getters, so its
 * values come from unmarshalling. For the expiry and the numeric limits, a null field is what the
 * paired predicate methods read as never expiring or unlimited.
 */
package com.valrinex.faspmanager;

import com.valrinex.faspmanager.util.DateOrNoneAdapter;
import com.valrinex.faspmanager.util.IntegerOrUnlimitedAdapter;
import com.valrinex.faspmanager.util.YesNoBooleanAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement(name="license")
public class License {
	/**
	 * Formatter for a four-digit year, two-digit month and two-digit day joined by hyphens,
	 * exposed as a shared constant.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Bound to the version attribute of the license element rather than to a child element; it
	 * stays 0 if the attribute is absent.
	 */
	@XmlAttribute private int version;
	
	@XmlElement(name="product_id") private String productId;
	@XmlElement(name="customer_id") private String customerId;
	@XmlElement(name="license_id") private String licenseId;
	
	/**
	 * Converted through DateOrNoneAdapter; a null result here is what neverExpires treats as no
	 * expiry.
	 */
	@XmlElement(name="expiration_date")
	@XmlJavaTypeAdapter(DateOrNoneAdapter.class) private Date expirationDate;
	
	/**
	 * The three numeric limits share IntegerOrUnlimitedAdapter, and null in any of them is read as
	 * unlimited by its matching is...Unlimited method.
	 */
	@XmlElement(name="maximum_bandwidth")
	@XmlJavaTypeAdapter(IntegerOrUnlimitedAdapter.class) private Integer maximumBandwidth;
	
	@XmlElement(name="accounts")
	@XmlJavaTypeAdapter(IntegerOrUnlimitedAdapter.class) private Integer nbAccounts;
	
	@XmlElement(name="unique_concurrent_logins")
	@XmlJavaTypeAdapter(IntegerOrUnlimitedAdapter.class) private Integer nbUniqueConcurrentLogins;
	
	/**
	 * Feature flags go through YesNoBooleanAdapter and are held as Boolean, so an absent element
	 * leaves the field null.
	 */
	@XmlElement(name="connect_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean connectEnabled;
	
	@XmlElement(name="mobile_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean mobileEnabled;
	
	@XmlElement(name="cargo_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean cargoEnabled;
	
	@XmlElement(name="http_fallback_server_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean httpFallbackServerEnabled;
	
	@XmlElement(name="group_configuration_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean groupConfigurationEnabled;
	
	@XmlElement(name="shared_endpoints_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean sharedEndpointsEnabled;
	
	@XmlElement(name="desktop_gui_enabled")
	@XmlJavaTypeAdapter(YesNoBooleanAdapter.class) private Boolean desktopGuiEnabled;
	
	
	public int getVersion() {
		return version;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	public String getLicenseId() {
		return licenseId;
	}
	
	public Date getExpirationDate() {
		return expirationDate;
	}
	
	public boolean neverExpires() {
		return expirationDate == null;
	}
	
	public Integer getMaximumBandwidth() {
		return maximumBandwidth;
	}
	
	public boolean isMaximumBandwidthUnlimited() {
		return maximumBandwidth == null;
	}
	
	public Integer getNbAccounts() {
		return nbAccounts;
	}
	
	public boolean isNbAccountsUnlimited() {
		return nbAccounts == null;
	}
	
	public Integer getNbUniqueConcurrentLogins() {
		return nbUniqueConcurrentLogins;
	}
	
	public boolean isNbUniqueConcurrentLoginsUnlimited() {
		return nbUniqueConcurrentLogins == null;
	}
	
	/**
	 * Unboxes the stored Boolean, so the flag element must have been present; a null field makes
	 * this and each other flag getter throw NullPointerException.
	 */
	public boolean isConnectEnabled() {
		return connectEnabled;
	}
	
	public boolean isMobileEnabled() {
		return mobileEnabled;
	}
	
	public boolean isCargoEnabled() {
		return cargoEnabled;
	}
	
	public boolean isHttpFallbackServerEnabled() {
		return httpFallbackServerEnabled;
	}
	
	public boolean isGroupConfigurationEnabled() {
		return groupConfigurationEnabled;
	}
	
	public boolean isSharedEndpointsEnabled() {
		return sharedEndpointsEnabled;
	}
	
	public boolean isDesktopGuiEnabled() {
		return desktopGuiEnabled;
	}

	
	/**
	 * Compares every non-static, non-transient field reflectively, so two licenses unmarshalled
	 * from identical XML are equal; null or an object of an unrelated class gives false.
	 */
	@Override public boolean equals(final Object obj) {
		return EqualsBuilder.reflectionEquals(obj, this);
	}
	
	
	/**
	 * Prints the simple class name followed by each field as name=value, e.g.
	 * License[version=1,productId=...,...].
	 */
	@Override public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
