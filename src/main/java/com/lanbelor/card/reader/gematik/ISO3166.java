/*
 * Maps an ISO 3166 alpha-2 or alpha-3 code to its alpha-3 form by scanning the two-letter codes
 * and deriving each three-letter code through a Locale.
 */
package com.lanbelor.card.reader.gematik;

import java.util.Locale;

/**
 * A country of ISO 3166, from the JDK's own list.
 */
public class ISO3166 {
  private final String alpha3;

  private ISO3166(String alpha3) {
    this.alpha3 = alpha3;
  }

  // Finds a country by its alpha-2 or alpha-3 code; null if there is none
  public static ISO3166 getByCode(String code) {
    for (String alpha2 : Locale.getISOCountries()) {
      String alpha3 = new Locale("", alpha2).getISO3Country();
      // Matching is exact and case-sensitive, so a null or lower-case code gives null.
      if (alpha2.equals(code) || alpha3.equals(code)) {
        return new ISO3166(alpha3);
      }
    }
    return null;
  }

  public String getAlpha3() {
    return this.alpha3;
  }
}
