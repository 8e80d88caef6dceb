/*
 * Connects to the first terminal holding a card, selects the card application, and then reads each
 * file with one READ BINARY by short identifier. Every command goes through transmit, which throws
 * on any status but 9000. The read methods find gzip slices through big-endian two-byte fields at
 * the start of the file and parse each slice into a DOM.
 */
package com.lanbelor.card.reader.gematik;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the insured person's data from an eGK through PC/SC.
 */
public class CardReader {
  private CardChannel channel;

  public CardReader() throws Exception {
    // Only terminals with a card present are listed, and the first of them is used.
    List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
    if (terminals.isEmpty()) {
      throw new Exception("Keine Karte im Kartenleser gefunden!");
    }
    this.channel = terminals.get(0).connect("*").getBasicChannel();
    // SELECT by name (P1 04) with no response data (P2 0C). It must come before readFile, because
    // the short identifiers refer to files of the selected application.
    this.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, new byte[]{(byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02}));
  }

  // EF.PD: the length of the compressed PD, then it
  public Document readPD() throws Exception {
    byte[] pd = this.readFile(1);
    return this.parse(pd, 2, 2 + this.offset(pd, 0));
  }

  // EF.VD: the start and the last byte of the compressed VD, then of the GVD, then both
  public VDGVDContainer readVDGVD() throws Exception {
    byte[] vd = this.readFile(2);
    VDGVDContainer container = new VDGVDContainer();
    // The end fields give the last byte, hence the +1: fields 8, 307, 308 and 600 make the VD
    // bytes 8 to 307 and the GVD bytes 308 to 600.
    container.publicVDGVD = this.parse(vd, this.offset(vd, 0), this.offset(vd, 2) + 1);
    container.safeVDGVD = this.parse(vd, this.offset(vd, 4), this.offset(vd, 6) + 1);
    return container;
  }

  private byte[] readFile(int sfi) throws Exception {
    // Ne 65536 is sent as an extended Le of 0000, which asks for the whole file from offset 0 in
    // one response.
    return this.transmit(new CommandAPDU(0x00, 0xB0, 0x80 | sfi, 0x00, 65536));
  }

  private byte[] transmit(CommandAPDU command) throws Exception {
    ResponseAPDU response = this.channel.transmit(command);
    // getSW joins SW1 and SW2, so a warning status such as 62xx throws as well.
    if (response.getSW() != 0x9000) {
      throw new Exception(String.format("Karte antwortet mit Status %04X!", response.getSW()));
    }
    return response.getData();
  }

  private int offset(byte[] data, int index) {
    // Unsigned big-endian: masking with 0xFF stops sign extension, so 0x01 0xF4 gives 500, and
    // results range from 0 to 65535.
    return (data[index] & 0xFF) << 8 | data[index + 1] & 0xFF;
  }

  private Document parse(byte[] data, int start, int end) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Only the end - start bytes from start are unzipped, and a slice that is not gzip data fails
    // with an IOException.
    return factory.newDocumentBuilder().parse(new GZIPInputStream(new ByteArrayInputStream(data, start, end - start)));
  }
}
