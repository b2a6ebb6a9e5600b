/*
 * Runs MD5Verify end to end against small trees of files and .md5 lists built in a temporary
 * folder. Console tests start main in a separate JVM through runFrom and check the captured text
 * for per-file verdicts, their order and the closing totals. run passes this JVM's class path,
 * while runFrom can take another folder so the program starts from a copy. The window test calls
 * main directly, then walks the Swing component tree with find to read labels, the Errors tab and
 * the About dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Console runs go through MD5Verify.main in a child JVM each, since the class counts in static
 * fields; the window test runs in this JVM. Every run needs a display (xvfb-run -a).
 */
public class MD5VerifyTest {

  static final String HELLO = "b1946ac92492d2347c6235b4d2611184"; // "hello\n"
  static final String WORLD = "591785b794601e212b260e25925636fd"; // "world\n"
  /**
   * No file written here has this checksum, so an entry using it always yields "MD5 differs".
   */
  static final String ZEROS = "00000000000000000000000000000000";

  /**
   * Each test gets a fresh root folder, which JUnit deletes afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates missing parent folders first, so paths such as "sub/w.txt" or "MD5Sums/a.md5" need one
   * call; returns the same file so callers can keep it.
   */
  static File write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * Returns everything the program printed, with stderr merged into it, and fails the test if the
   * exit code is not zero.
   */
  static String runFrom(String classPath, String... args) throws Exception {
    // Children get 128 file handles, so a handle kept per hashed file shows in a long list.
    List<String> cmd = new ArrayList<>(Arrays.asList("bash", "-c", "ulimit -n 128 && exec \"$@\"",
        "bash", System.getProperty("java.home") + "/bin/java", "-cp", classPath, "MD5Verify"));
    // The second "bash" becomes $0 of bash -c, so "$@" expands to exactly java and its arguments;
    // exec lets java replace the shell, so the handle limit and the exit code are java's own.
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    byte[] b = new byte[4096];
    // Drains the pipe until read returns -1 before waitFor, so the child never blocks on a full
    // pipe.
    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    String text = out.toString("UTF-8");
    // The printed text is the failure message, so a bad exit shows what the program said.
    assertEquals(text, 0, p.waitFor());
    return text;
  }

  static String run(String... args) throws Exception {
    return runFrom(System.getProperty("java.class.path"), args);
  }

  @Test
  public void directoryRunsMD5SumsFirstThenItsOwnLists() throws Exception {
    File dir = tmp.getRoot();
    write(new File(dir, "hello.txt"), "hello\n");
    write(new File(dir, "sub/w.txt"), "world\n");
    write(new File(dir, "dup.txt"), "hello\n");
    write(new File(dir, "bad.txt"), "hello\n");
    new File(dir, "afolder").mkdir();
    write(new File(dir, "MD5Sums/a.md5"),
        HELLO + "  hello.txt\n" + WORLD + "  sub/w.txt\n" + HELLO + "  dup.txt\n");
    write(new File(dir, "b.md5"), ZEROS + "  bad.txt\n" + HELLO + "  missing.txt\n"
        + WORLD + "  dup.txt\n" + HELLO + "  afolder\n" + HELLO + "  hello.txt\n");

    // Verdicts are searched one after another, each from the previous match on, so they must
    // appear in this order; a directory entry gets only the "--> " prefix and a file listed again
    // with another checksum is reported as a hidden version.
    String out = run("--stdout", dir.getPath());

    assertTrue(out, out.indexOf("a.md5 -->") < out.indexOf("b.md5 -->"));
    String[] lines = {"hello.txt... OK", "sub/w.txt... OK", "dup.txt... OK",
        "bad.txt... --> MD5 differs", "missing.txt... --> does not exist",
        "dup.txt... hidden version - cannot verify", "afolder... --> ", "hello.txt... OK"};
    int at = out.indexOf("a.md5 -->");
    for (int i = 0; i < lines.length; i++) {
      at = out.indexOf(lines[i], at);
      assertTrue(lines[i] + " in order in\n" + out, at > 0);
    }
    // The repeated hello.txt is not counted again.
    assertTrue(out, out.endsWith("3 MD5 checksums / 0 MB are identical\n1 files not found\n"
        + "1 read errors\n1 MD5 checksums / 0 MB differ\nDone\n\n"));
  }

  @Test
  public void eachFolderHashesItsOwnFilesThroughALongList() throws Exception {
    // The 300 files in b exceed the 128 handles a child gets, so a handle kept per file would
    // break the run.
    File a = tmp.newFolder("a"), b = tmp.newFolder("b");
    write(new File(a, "x.txt"), "hello\n");
    write(new File(b, "x.txt"), "world\n");
    write(new File(a, "a.md5"), HELLO + "  x.txt\n");
    StringBuilder list = new StringBuilder(WORLD + "  x.txt\n");
    for (int i = 0; i < 300; i++) {
      write(new File(b, "h" + i), "hello\n");
      list.append(HELLO + "  h" + i + "\n");
    }
    write(new File(b, "b.md5"), list.toString());

    String out = run("--stdout", a.getPath(), b.getPath());

    // 302 is one match in a plus world and the 300 hello copies in b.
    assertTrue(out, out.endsWith("302 MD5 checksums / 0 MB are identical\n0 files not found\n"
        + "0 read errors\n0 MD5 checksums / 0 MB differ\nDone\n\n"));
  }

  @Test
  public void listsNamedDirectlyResolveAgainstTheirFolder() throws Exception {
    File dir = tmp.getRoot();
    write(new File(dir, "sub/w.txt"), "world\n");
    write(new File(dir, "hello.txt"), "hello\n");
    // Listed names resolve against the list's own folder, so w.txt here means sub/w.txt.
    File one = write(new File(dir, "sub/one.md5"), WORLD + "  w.txt\n");
    // A list inside MD5Sums resolves against the parent of MD5Sums.
    File two = write(new File(dir, "MD5Sums/two.md5"), HELLO + "  hello.txt\n");

    String out = run("--stdout", one.getPath(), two.getPath());

    assertTrue(out, out.contains("w.txt... OK\nhello.txt... OK\n"));
    assertTrue(out, out.contains("2 MD5 checksums"));
    // Naming lists directly prints no "directory to verify" line, unlike a run given no path.
    assertFalse(out, out.contains("directory to verify"));
  }

  @Test
  public void noPathVerifiesTheFolderHoldingTheProgram() throws Exception {
    // Only the compiled classes are copied, into a folder whose name holds a space, and that
    // folder becomes the child's class path, so the program's own location is cd.
    File classes = new File(MD5Verify.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File cd = tmp.newFolder("burned cd");
    for (File f : classes.listFiles()) {
      if (f.getName().endsWith(".class")) Files.copy(f.toPath(), new File(cd, f.getName()).toPath());
    }
    write(new File(cd, "hello.txt"), "hello\n");
    write(new File(cd, "cd.md5"), HELLO + "  hello.txt\n");

    String out = runFrom(cd.getPath(), "--stdout");

    assertTrue(out, out.contains("directory to verify = " + cd.getPath() + "\n"));
    assertTrue(out, out.contains("cd.md5 -->\nhello.txt... OK\n"));
    assertTrue(out, out.contains("1 MD5 checksums"));
  }

  @Test
  public void speedCapsReading() throws Exception {
    File dir = tmp.getRoot();
    // 900 KB of zero bytes take about 6 s at 150 KB/s; the 3 s bound allows for timing slack,
    // while an uncapped read finishes far sooner.
    Files.write(new File(dir, "big.bin").toPath(), new byte[900 * 1024]);
    write(new File(dir, "big.md5"), ZEROS + "  big.bin\n");

    long t0 = System.currentTimeMillis();
    String out = run("--stdout", "--speed", "1", dir.getPath());
    long ms = System.currentTimeMillis() - t0;

    assertTrue(out, out.contains("big.bin... --> MD5 differs"));
    // At 1x (150 KB/s) 900 KB take about 6 s.
    assertTrue("took " + ms + " ms", ms >= 3000);
  }

  @Test
  public void helpPrintsTheUsage() throws Exception {
    String out = run("--help");
    assertTrue(out, out.startsWith("Usage: java -jar MD5Verify.jar [options] [directory]\n"));
    assertTrue(out, out.contains("--speed x"));
  }

  /**
   * Depth-first walk that collects c itself and every descendant of the given type in tree order;
   * returns the list it was given.
   */
  static <T> List<T> find(Component c, Class<T> type, List<T> found) {
    if (type.isInstance(c)) found.add(type.cast(c));
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) find(child, type, found);
    }
    return found;
  }

  @Test
  public void windowShowsResultsErrorsAndAbout() throws Exception {
    File dir = tmp.getRoot();
    write(new File(dir, "hello.txt"), "hello\n");
    write(new File(dir, "bad.txt"), "hello\n");
    write(new File(dir, "l.md5"),
        HELLO + "  hello.txt\n" + ZEROS + "  bad.txt\n" + HELLO + "  missing.txt\n");

    // Without --stdout the results go to a window, which the assertions below read right after
    // main returns.
    MD5Verify.main(new String[] {dir.getPath()});

    Frame frame = null;
    // The last frame titled MD5Verify wins; if none exists, frame stays null and the next line
    // fails the test.
    for (Frame f : Frame.getFrames()) if (f.getTitle().equals("MD5Verify")) frame = f;
    assertTrue(frame.isShowing());
    List<String> labels = new ArrayList<>();
    for (JLabel l : find(frame, JLabel.class, new ArrayList<JLabel>())) labels.add(l.getText());
    // The labels are matched exactly, including their four leading spaces.
    assertTrue(labels.toString(), labels.containsAll(Arrays.asList(
        "    1 files / 0 MB seem to be OK", "    1 files not found", "    0 read errors",
        "    1 MD5 sums / 0 MB differ")));

    JTabbedPane tabs = find(frame, JTabbedPane.class, new ArrayList<JTabbedPane>()).get(0);
    JScrollPane errors = (JScrollPane) tabs.getComponentAt(tabs.indexOfTab("Errors"));
    assertEquals("bad.txt MD5 differs\nmissing.txt does not exist\n",
        ((JTextArea) errors.getViewport().getView()).getText());

    JPanel verification = null;
    for (JPanel p : find(frame, JPanel.class, new ArrayList<JPanel>())) {
      if (p.getBorder() instanceof TitledBorder
          && ((TitledBorder) p.getBorder()).getTitle().equals("Verification")) verification = p;
    }
    // The Verification panel is expected to be disabled once the run is over.
    assertFalse(verification.isEnabled());

    JMenuBar bar = ((javax.swing.JFrame) frame).getJMenuBar();
    // The second menu's first item.
    final JMenuItem about = bar.getMenu(1).getItem(0);
    assertEquals("About", about.getText());
    // The click runs on the event thread; if the dialog is modal, doClick does not return until
    // the dialog closes, so the test thread has to stay free to poll.
    SwingUtilities.invokeLater(about::doClick);
    JDialog dialog = null;
    // Polls up to 100 times, 100 ms apart, about 10 s in all, for any showing dialog.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
    }
    String text = "";
    for (JLabel l : find(dialog, JLabel.class, new ArrayList<JLabel>())) text += l.getText();
    // Both windows are closed before the final assertion, so a failure does not leave them open.
    dialog.dispose();
    frame.dispose();
    assertTrue(text, text.contains(Version.product + " " + Version.version + "<br>" + Version.copyright));
  }
}
