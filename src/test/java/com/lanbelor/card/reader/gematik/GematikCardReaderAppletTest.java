/*
 * Checks, end to end, the page calls that the applet prints when it runs in its own JVM against a
 * virtual card process. The card process starts once on a fresh temp folder. Each run rewrites the
 * three XML files from the samples with one text replaced, and the card serves them at the
 * applet's next SELECT, so all tests share one card and one folder.
 */
package com.lanbelor.card.reader.gematik;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.smartcardio.TerminalFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Starts the applet as the README does, on the stand-in card: the sample with a text replaced.
public class GematikCardReaderAppletTest {
  /**
   * The expected search call up to its last argument, the country, which each assertion appends.
   */
  private static final String SEARCH = "gematikPatientSearch[X110000001, 1.2.3.4.5.6789.0, Dr., Müller, Erika, 19700101, F, 10115, Berlin, Hauptstraße, 1, ";
  private static final Charset CARD = Charset.forName("ISO-8859-15");
  private static Path card;
  private static Process egk;

  @BeforeClass
  public static void insertCard() throws Exception {
    card = Files.createTempDirectory("card");
    egk = new ProcessBuilder("java", "-cp", "target/classes", "EgkCard", card.toString()).start();
    // Blocks for up to 10 seconds until the virtual card shows as present in the first terminal.
    TerminalFactory.getDefault().terminals().list().get(0).waitForCardPresent(10000);
  }

  @AfterClass
  public static void removeCard() {
    egk.destroy();
  }

  private static String run(String text, String replacement, int exitCode) throws Exception {
    for (String name : new String[]{"pd.xml", "vd.xml", "gvd.xml"}) {
      Files.writeString(card.resolve(name), Files.readString(Path.of("stubs/card", name), CARD).replace(text, replacement), CARD);
    }
    Process applet = new ProcessBuilder("java", "@stubs/applet.args").start();
    // Reading stdout to its end before waitFor keeps the applet from blocking on a full pipe.
    String output = new String(applet.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(exitCode, applet.waitFor());
    return output;
  }

  @Test
  public void handsTheInsuredPersonToThePage() throws Exception {
    assertEquals(SEARCH + "DEU]\n", run("", "", 0));
    // AT comes back as AUT, an empty country comes back as null, and FL, which is not an ISO code,
    // comes back unchanged.
    assertEquals(SEARCH + "AUT]\n", run(">D<", ">AT<", 0));
    assertEquals(SEARCH + "null]\n", run(">D<", "><", 0));
    assertEquals(SEARCH + "FL]\n", run(">D<", ">FL<", 0));
  }

  @Test
  public void warnsFromTheDayAfterTheCoverEnded() throws Exception {
    // A cover end in the past adds the warning before the search, while an end of today does not.
    assertEquals("gematikWarning[Es besteht kein Versicherungsschutz mehr!]\n" + SEARCH + "DEU]\n", run("20991231", "20000101", 0));
    assertEquals(SEARCH + "DEU]\n", run("20991231", LocalDate.now().toString().replace("-", ""), 0));
  }

  @Test
  public void reportsAFailedRead() throws Exception {
    // Without the insured ID, the applet reports an error instead of the search and exits with 64.
    assertEquals("gematikError[Karte beinhaltet keine Versicherten ID!]\n", run("<Versicherten_ID>X110000001</Versicherten_ID>", "", 64));
  }
}
