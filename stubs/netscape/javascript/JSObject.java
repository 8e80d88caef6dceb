// Stand-in for the browser page that embeds the applet: each call of a page function is printed
// as one line; main starts the applet as the browser's Java plug-in does.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {
  public static JSObject getWindow(Applet applet) {
    return new JSObject();
  }

  public Object call(String name, Object... args) {
    System.out.println(name + Arrays.toString(args));
    // This stub always returns null, whereas the real call returns the page function's result.
    return null;
  }

  public static void main(String[] args) throws Exception {
    ((Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance()).init();
  }
}
