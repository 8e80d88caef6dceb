// Stand-in for the eGK, a virtual card for pcscd's virtual reader (vsmartcard-vpcd): the folder
// args[0], whose pd.xml, vd.xml and gvd.xml make EF.PD and EF.VD.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

public class EgkCard {
  public static void main(String[] args) throws Exception {
    Socket socket = new Socket("localhost", 35963);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    byte[][] files = new byte[3][];
    while (true) {
      byte[] message = new byte[in.readUnsignedShort()];
      in.readFully(message);
      String apdu = HexFormat.of().formatHex(message);
      // Every APDU other than this SELECT and a READ BINARY of SFI 1 or 2 after it gets 6A82 here,
      // whatever its instruction, whereas a card following ISO 7816-4 answers an unknown
      // instruction with 6D00.
      byte[] answer = HexFormat.of().parseHex("6a82");
      if (message.length == 1) {
        // A control code: only 4, the ATR (offering T=1), is answered
        if (message[0] != 4) {
          continue;
        }
        answer = HexFormat.of().parseHex("3b800181");
      } else if (apdu.equals("00a4040c06d27600000102")) {
        // SELECT DF.HCA: the files are made anew from the folder
        byte[] pd = gzip(args[0], "pd.xml"), vd = gzip(args[0], "vd.xml"), gvd = gzip(args[0], "gvd.xml");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(bytes);
        file.writeShort(pd.length);
        file.write(pd);
        files[1] = bytes.toByteArray();
        bytes.reset();
        file.writeShort(8);
        file.writeShort(7 + vd.length);
        file.writeShort(8 + vd.length);
        file.writeShort(7 + vd.length + gvd.length);
        file.write(vd);
        file.write(gvd);
        files[2] = bytes.toByteArray();
        answer = HexFormat.of().parseHex("9000");
      } else if (apdu.matches("00b08[12].*") && files[message[2] & 3] != null) {
        // READ BINARY by SFI, from the offset in P2
        byte[] file = files[message[2] & 3];
        answer = Arrays.copyOfRange(file, message[3] & 0xFF, file.length + 2);
        answer[answer.length - 2] = (byte) 0x90;
      }
      out.writeShort(answer.length);
      out.write(answer);
      out.flush();
    }
  }

  private static byte[] gzip(String folder, String name) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(Files.readAllBytes(Path.of(folder, name)));
    }
    return bytes.toByteArray();
  }
}
