/*
 * Holds the safe and public VDGVD documents returned by CardReader.readVDGVD.
 */
package com.lanbelor.card.reader.gematik;

import org.w3c.dom.Document;

public class VDGVDContainer {
  public Document safeVDGVD, publicVDGVD;
}
