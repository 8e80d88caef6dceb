/*
 * Reads a health card's personal and insurance data when the applet starts and hands the result to
 * JavaScript functions of the hosting page. init obtains the page window. readCard then pulls both
 * data sets through CardReader and raises a warning if cover has ended. It requires exactly one
 * non-blank insured ID and passes it, with name, birth, sex and address fields, to the page's
 * search function. Any thrown failure goes to the page's error function, and the process exits
 * with status 64.
 */
package com.lanbelor.card.reader.gematik;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GematikCardReaderApplet extends JApplet {
  private static final long serialVersionUID = 7774084147890030249L;
  
  /**
   * Page window set in init; each call helper checks it for null and silently skips the JavaScript
   * call when it is missing.
   */
  private JSObject jso;

  @Override
  public void init() {
    jso = JSObject.getWindow(this);
    try {
      this.readCard();
    } catch (Exception e) {
      e.printStackTrace();
      this.callError(e.getMessage());
      // Ends the JVM with status 64, so the exit with status 0 below is only reached when readCard
      // returns normally.
      System.exit(64);
    }
    System.exit(0);
  }

  private void readCard() throws Exception {
    CardReader reader = new CardReader();
    Document doc = reader.readPD();
    VDGVDContainer vdgvdcont = reader.readVDGVD();
    // The end date is read from the public insurance document; if it is missing, no expiry check
    // happens and reading continues.
    NodeList lis = vdgvdcont.publicVDGVD.getElementsByTagNameNS("http://ws.gematik.de/fa/vsds/UC_AllgemeineVersicherungsdatenXML/v5.1", "Ende");
    if (lis != null && lis.getLength() != 0) {
      String validTo = lis.item(0).getTextContent();
      if (validTo != null) {
        // Ende is the last day of the cover: the warning appears from the day after it on.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        long date = format.parse(validTo).getTime();
        // Formatting today and parsing it back drops the time of day, so an end date equal to
        // today still counts as valid.
        if (date < format.parse(format.format(new Date())).getTime()) {
          // Only a warning: the ID checks and the search below still run with the card data.
          this.callWarning("Es besteht kein Versicherungsschutz mehr!");
        }
      }
    }
    // Exactly one insured ID element is required; every other count throws, and init reports the
    // message as an error.
    lis = doc.getElementsByTagNameNS("http://ws.gematik.de/fa/vsds/UC_PersoenlicheVersichertendatenXML/v5.1", "Versicherten_ID");
    if (lis == null) {
      throw new Exception("Versicherten ID auf der Karte nicht vorhanden!");
    } else if (lis.getLength() == 0) {
      throw new Exception("Karte beinhaltet keine Versicherten ID!");
    } else if (lis.getLength() > 1) {
      throw new Exception("Karte beinhaltet mehr als eine Versicherten ID!");
    }
    String id = lis.item(0).getTextContent();
    if (id == null) {
      throw new Exception("ID konnte nicht gelesen werden!");
    } else if (id.trim().length() == 0) {
      throw new Exception("ID nicht vorhanden!");
    }
    // The ID is passed untrimmed, while every other field comes through getXmlValue and is
    // trimmed, or null when absent or blank.
    this.callSearch(id,
            "1.2.3.4.5.6789.0",
            this.getXmlValue(doc.getDocumentElement(), null, "Titel"),
            this.getXmlValue(doc.getDocumentElement(), null, "Nachname"),
            this.getXmlValue(doc.getDocumentElement(), null, "Vorname"),
            this.getXmlValue(doc.getDocumentElement(), null, "Geburtsdatum"),
            this.mapSex(this.getXmlValue(doc.getDocumentElement(), null, "Geschlecht")),
            this.getXmlValue(doc.getDocumentElement(), "StrassenAdresse", "Postleitzahl"),
            this.getXmlValue(doc.getDocumentElement(), "StrassenAdresse", "Ort"),
            this.getXmlValue(doc.getDocumentElement(), "StrassenAdresse", "Strasse"),
            this.getXmlValue(doc.getDocumentElement(), "StrassenAdresse", "Hausnummer"),
            this.mapCountryCode(this.getXmlValue(doc.getDocumentElement(), "StrassenAdresse", "Wohnsitzlaendercode")));
  }
  
  private void callSearch(String id, String issuerOID, String title, String surname, String firstName, String birth, String sex, String zipCode, String city, String street, String houseno, String countryCode) {
    if (this.jso != null) {
      try {
        // Failures of the JavaScript call are printed and swallowed, so they never reach the error
        // path in init.
        this.jso.call("gematikPatientSearch", new String[]{id, issuerOID, title, surname, firstName, birth, sex, zipCode, city, street, houseno, countryCode});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  private void callError(String message) {
    if (this.jso != null) {
      try {
        this.jso.call("gematikError", new String[]{message});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  private void callWarning(String message) {
    if (this.jso != null) {
      try {
        this.jso.call("gematikWarning", new String[]{message});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  // Looks up the trimmed text of the first element "name", searching inside the first "section" element if it exists
  private String getXmlValue(Element node, String section, String name) {
    if (section != null) {
      NodeList sl = node.getElementsByTagNameNS("http://ws.gematik.de/fa/vsds/UC_PersoenlicheVersichertendatenXML/v5.1", section);
      if (sl != null && sl.getLength() != 0) {
        node = (Element) sl.item(0);
      }
    }
    // Matches at any depth below node and takes the first hit in document order.
    NodeList li = node.getElementsByTagNameNS("http://ws.gematik.de/fa/vsds/UC_PersoenlicheVersichertendatenXML/v5.1", name);
    if (li != null && li.getLength() != 0) {
      String value = li.item(0).getTextContent();
      if (value == null || value.trim().length() == 0) {
        return null;
      }
      return value.trim();
    }
    return null;
  }
  
  private String mapSex(String sex) {
    if (sex == null) {
      return null;
    }
    // Replaces every W, so W becomes F while M and any other codes pass through unchanged.
    return sex.replace("W", "F");
  }
  
  // Single-letter codes ("D") are mapped directly, known others via ISO 3166 to alpha-3
  private String mapCountryCode(String countryCode) {
    if (countryCode == null) {
      return null;
    }
    if (countryCode.length() == 1) {
      // Only D is rewritten, to DEU; any other single letter is returned as it is.
      return countryCode.replace("D", "DEU");
    }
    ISO3166 country = ISO3166.getByCode(countryCode);
    // Codes that ISO3166 does not recognize are passed through unchanged.
    return country == null ? countryCode : country.getAlpha3();
  }
  
}
