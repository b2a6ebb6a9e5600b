/*
 * Checks files against MD5 list files and reports results in a Swing window or, with --stdout, on
 * standard output. Each list line holds a 32-character sum, two separator characters and a
 * relative name. main parses options, builds the window, then calls verify for each path argument
 * or for the program's own directory. verify walks .md5 lists and hands each one to verifyFile,
 * which hashes the named files through getMD5Sum. Counters, labels and the expectedSums map are
 * static state shared by all these methods, and the labels must exist before verification starts
 * because both modes update them.
 */
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

class MD5Verify {

  /**
   * True for --stdout or --help: print then writes to standard output instead of the log area, and
   * the window is never shown.
   */
  private static boolean stdout = false;

  /**
   * Keyed by absolute path; each value is the sum the first list naming that path expected.
   */
  private static TreeMap expectedSums;                  // remembers MD5 sums of all files

  /**
   * Tallies shown in the result labels and the final summary; OKs counts only files hashed in this
   * run, not repeated names answered from expectedSums.
   */
  private static int MD5Errors = 0, notFoundErrors = 0, OKs = 0, readErrors = 0;

  /**
   * Byte totals of matching and differing files, displayed divided by 1024*1024, so anything under
   * 1 MB shows as 0.
   */
  private static long bytesError = 0, bytesOK = 0;
  
  private static JFrame frame;
  private static JTextArea errorArea, textArea;
  private static JScrollPane scrollPane;
  private static JLabel fileLabel, MD5ErrorLabel, notFoundErrorLabel, OKLabel, readErrorLabel, speedLabel;
  private static JProgressBar progressBar;
  private static MyBox verifyBox;
  
  /**
   * Replaced by each verifyFile call, so speed measurement and throttling restart for every list.
   */
  private static Speedometer speedometer;
  /**
   * Speed limit in multiples of 150 KB/s, set by --speed; the default of 64 allows 9600 KB/s.
   */
  private static int maxSpeed = 64;

  /**
   * Emits two lowercase hex digits per byte, high nibble first, by adding the nibble to '0' or to
   * 'a'-10; for example 0x3c gives "3c". List sums are compared with this text character for
   * character.
   */
  static String bytesToHex(byte[] bytes) {
    String s = "";
    for (int i=0; i<bytes.length; i++) {
      int c = (bytes[i]&0xf0) >> 4;
      if (c<10) c += '0'; else c += 'a'-10;
      s += (char)c;
      c = bytes[i]&0x0f;
      if (c<10) c += '0'; else c += 'a'-10;
      s += (char)c;
    }
    return s;
  }

  static JMenuBar createMenuBar() {
    JMenuBar mb = new JMenuBar();
    JMenu menu;
    JMenuItem menuItem;
    menu = new JMenu("File");
    menuItem = new JMenuItem("Quit");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {System.exit(0);}
    });
    menu.add(menuItem);
    mb.add(menu);
    menu = new JMenu("Help");
    menuItem = new JMenuItem("About");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(frame, new JLabel(
            "<html>"
            +Version.product+" "+Version.version+"<br>"
            +Version.copyright+"<br>"
            +"<a href=\""+Version.authorHome+"\">"+Version.authorHome+"</a>"
            +"</html>"
        ));
      }
    });
    menu.add(menuItem);
    mb.add(menu);
    return mb;
  }

  /**
   * showErrorNum fills the labels right after they are created; scrollPane and errorArea must
   * already exist, which main ensures by building them first.
   */
  static JComponent createResultPanel() {
    MyBox vBox = new MyBox(BoxLayout.Y_AXIS);
    vBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    vBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Result"));
    OKLabel = new JLabel("No files");
    vBox.add(OKLabel);
    notFoundErrorLabel = new JLabel();
    vBox.add(notFoundErrorLabel);
    readErrorLabel = new JLabel();
    vBox.add(readErrorLabel);
    MD5ErrorLabel = new JLabel();
    vBox.add(MD5ErrorLabel);
    vBox.add(Box.createVerticalStrut(10));
    showErrorNum();
    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    tabbedPane.addTab("Log", scrollPane);
    tabbedPane.addTab("Errors", new JScrollPane(errorArea));
    vBox.add(tabbedPane);
    return vBox;
  }

  static JComponent createVerifyPanel() {
    MyBox vBox = new MyBox(BoxLayout.Y_AXIS);
    vBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    vBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Verification"));
    fileLabel = new JLabel("No file");
    fileLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    vBox.add(fileLabel);
    vBox.add(Box.createVerticalStrut(5));
    progressBar = new JProgressBar();
    progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
    vBox.add(progressBar);
    vBox.add(Box.createVerticalStrut(5));
    speedLabel = new JLabel("Speed: 0x");
    vBox.add(speedLabel);
    vBox.add(Box.createVerticalStrut(10));
    // Kept in verifyBox so verify can grey out the whole panel when a directory is done.
    return verifyBox = vBox;
  }

  /**
   * Reads the file in 2048-byte chunks and feeds each chunk both to the digest and to the shared
   * speedometer, whose slowDown blocks until the read rate is within maxSpeed. The progress bar
   * works in KB, so its maximum and its value are both byte counts divided by 1024.
   */
  static String getMD5Sum(File f) throws Exception {
    fileLabel.setText(f.getPath());
    progressBar.setMaximum((int)(f.length()/1024));
    InputStream istream = new FileInputStream(f);
    MessageDigest md = MessageDigest.getInstance("MD5");
    int i = 0;
    long bytes = 0;
    try {
      while (true) {
        byte[] b = new byte[2048];
        i = istream.read(b);
        if (i<0) break;
        md.update(b,0,i);
        bytes += i;
        speedometer.inc(i);
        speedometer.slowDown(maxSpeed);
        progressBar.setValue((int)(bytes/1024));
        // Speed is kept in tenths so one decimal can be printed; 1x is 150 KB/s, so KB/s is tenths
        // times 15, and 25 shows "2.5x (375 KB/s)".
        int speed = (int)(10*speedometer.getSpeed());
        speedLabel.setText("Speed: "+(speed/10)+"."+(speed%10)+"x ("+(5*3*speed)+" KB/s)");
      }
    } finally {
      // Closing in finally releases the file even when a read fails; the exception still reaches
      // verifyFile.
      istream.close();
    }
    return bytesToHex(md.digest());
  }
  
  /**
   * Right-aligns i in a field of at least len characters by prefixing spaces, without cutting
   * longer numbers: format(42, 5) gives "   42" and format(123456, 5) gives "123456".
   */
  static String format(int i, int len) {
    StringBuffer sb = new StringBuffer();
    sb.append(i);
    while (sb.length() < len) {
      sb.insert(0, ' ');
    }
    return new String(sb);
  }
  /**
   * Options are read until the first argument that is not one; the remaining arguments are paths
   * to verify.
   */
  public static void main(String[] argv) throws Exception {
    int i = 0;
    while (i < argv.length) {
      if (argv[i].equals("--help")) {
        stdout = true;
        println("Usage: java -jar MD5Verify.jar [options] [directory]");
        println("");
        println("Options:\t--stdout\tno GUI");
        println("\t\t--speed x\tspeed limit");
        println("");
        return;
      } else if (argv[i].equals("--speed")) {
        // Consumes the next argument as the limit; parseInt throws on a non-number.
        maxSpeed = Integer.parseInt(argv[++i]);
      } else if (argv[i].equals("--stdout")) {
        stdout = true;
        println(Version.product+" "+Version.version+" "+Version.copyright);
      } else {
        break;
      }
      i++;
    }
    // The system look and feel is applied only when a window will be shown; if that fails, the
    // default stays.
    if (!stdout)
      try {
        String laf = UIManager.getSystemLookAndFeelClassName();
        System.out.println("L&F: "+laf);
        UIManager.setLookAndFeel(laf);
      } catch (Exception e) {}
    // The frame and its labels are built even in --stdout mode because verification updates them
    // either way; only setVisible is skipped.
    frame = new JFrame("MD5Verify");
    // Centres the 640x480 window on the frame's screen; on a 1920x1080 screen at the origin it
    // lands at 640,300.
    Rectangle screen = frame.getGraphicsConfiguration().getBounds();
    int w = 640, h=480;
    frame.setBounds(
      screen.x+(screen.width-w)/2, screen.y+(screen.height-h)/2,
      w, h
    );
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {System.exit(0);}
    });
    frame.setJMenuBar(createMenuBar());
    textArea = new JTextArea();
    scrollPane = new JScrollPane(textArea);
    errorArea = new JTextArea();
    MyBox box = new MyBox(BoxLayout.Y_AXIS);
    box.setAlignmentX(Component.LEFT_ALIGNMENT);
    box.add(createVerifyPanel());
    box.add(createResultPanel());
    frame.getContentPane().add(box);
    if (!stdout) frame.setVisible(true);
    // Created before any verify call, since verifyFile reads and writes it for every list line.
    expectedSums = new TreeMap();
    if (argv.length>i) {
      for (int j=i; j<argv.length; j++)
          verify(new File(argv[j]));
    } else {
      // With no path given, the directory holding the jar or class file is verified;
      // "jar:file:/x%20y/MD5Verify.jar!/MD5Verify.class" becomes "/x%20y/MD5Verify.jar", whose
      // parent, decoded, is "/x y".
      String name = ClassLoader.getSystemResource("MD5Verify.class").toString();
      if (name.startsWith("jar:")) name = name.substring(4);
      if (name.startsWith("file:")) name = name.substring(5);
      int j = name.indexOf(".jar!");
      if (j > 0) name = name.substring(0, j+4);
      verify(new File(new java.net.URI("file:"+name)).getParentFile());
    }
    // The summary goes through println, so in window mode it ends up in the Log tab.
    println("");
    println(OKs+" MD5 checksums / "+(bytesOK/1024/1024)+" MB are identical");
    println(notFoundErrors+" files not found");
    println(readErrors+" read errors");
    println(MD5Errors+" MD5 checksums / "+(bytesError/1024/1024)+" MB differ");
    println("Done");
    if (stdout) println("");
  }


  /**
   * After appending, the caret is moved to the end only if it sat at the old end, so the log
   * follows new text unless the caret has been placed elsewhere.
   */
  static void print(String s) {
    if (stdout) {
      System.out.print(s);
      System.out.flush();
    } else {
      textArea.append(s);
      int n = textArea.getCaretPosition();
      if (n == textArea.getText().length()-s.length())
        textArea.setCaretPosition(n+s.length());
    }
  }

  static void println(String s) {
    print(s+"\n");
  }
  
  /**
   * Errors are collected only in the Errors tab; in --stdout mode they appear just once, in the
   * main output through println.
   */
  static void printlnError(String s) {
    if (!stdout) errorArea.append(s+"\n");
  }

  /**
   * Refreshes the three error labels from the counters; OKLabel is updated separately in
   * verifyFile.
   */
  static void showErrorNum() {
    notFoundErrorLabel.setText(format(notFoundErrors, 5)+" files not found");
    MD5ErrorLabel.setText(format(MD5Errors, 5)+" MD5 sums / "+(bytesError/1024/1024)+" MB differ");
    readErrorLabel.setText(format(readErrors, 5)+" read errors");
  }

  /**
   * A non-directory is taken to be a list and read directly. For a directory D, lists in D/MD5Sums
   * are processed first, then lists in D itself, each group in descending name order. A .md5 name
   * that is itself a directory is recursed into. The verification panel is greyed out only after a
   * directory, not after a single list.
   */
  static void verify(File f) throws Exception {
    File dir;
    if (!f.isDirectory()) {
      verifyFile(f);
      return;
    } else {
      dir = new File(f, "MD5Sums");
      if (dir.exists()) {
        println("directory to verify = "+dir);
        String[] names = dir.list(new FilenameFilter() {
          public boolean accept(File f, String name) {
            return name.endsWith(".md5");
          }
        });
        if (names != null) {
          Arrays.sort(names);
          for (int i=names.length-1;i>=0; i--) {
            println("");
            println(names[i]+" -->");
            verify(new File(dir, names[i]));
          }
        }
      }
      dir = f;
    }
    println("directory to verify = "+dir);
    String[] names = dir.list(new FilenameFilter() {
      public boolean accept(File f, String name) {
        return name.endsWith(".md5");
      }
    });
    // list returns null when the directory cannot be read; the method then returns and the panel
    // stays enabled.
    if (names == null) return;
    Arrays.sort(names);
    for (int i=names.length-1;i>=0; i--) {
      println("");
      println(names[i]+" -->");
      verify(new File(dir, names[i]));
    }
    verifyBox.setEnabled(false);
    fileLabel.setEnabled(false);
    progressBar.setEnabled(false);
    speedLabel.setEnabled(false);
  }

  /**
   * Processes one list line by line: each entry goes to a repeat check, a missing-file report or a
   * hash comparison, and is then recorded in expectedSums.
   */
  static void verifyFile(File f) throws Exception {
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
    try {
      // Before any hashing, up to 524286 characters are read and rewound within the 512 KB mark;
      // if that read throws, the message is printed and the whole list is skipped.
      int n = 512*1024;
      r.mark(n);
      for (int i=0; i<n-2; i++) if (r.read() < 0) break;
      r.reset();
    } catch (Exception e) {
      println("Exception: "+e.getMessage());
      r.close();
      return;
    }
    speedometer = new Speedometer();
    while (true) {
      String line = r.readLine();
      if (line == null) {
        r.close();
        return;
      }
      // The sum is the first 32 characters and the name starts at index 34, past two separator
      // characters. The sum must equal bytesToHex output exactly, lowercase included.
      String expected = line.substring(0, 32), name = line.substring(34);
      print(name+"... ");
      File check = new File(f.getParent(), name);
      // Names are relative to the list's directory, but a list inside a directory named MD5Sums
      // resolves them from that directory's parent: /cd/MD5Sums/a.md5 naming x/y gives /cd/x/y.
      if (f.getParentFile() != null && f.getParentFile().getName().equals("MD5Sums")) {
        check = new File(f.getParentFile().getParent(), name);
      }
      String path = check.getAbsolutePath();
      // A file named in an earlier list is not hashed again: an equal sum prints OK without
      // counting, and a different one cannot be checked.
      if (expectedSums.containsKey(path)) {
        if (((String)expectedSums.get(path)).equals(expected))
          println("OK");
        else
          println("hidden version - cannot verify");
      } else if (!check.exists()) {
        println("--> does not exist");
        printlnError(name+" does not exist");
        notFoundErrors++;
        showErrorNum();
      } else {
        // Any exception from hashing is reported for this entry, but only an IOException raises
        // readErrors.
        try {
          String md5 = getMD5Sum(check);
          if (md5.equals(expected)) {
            println("OK");
            OKs++;
            bytesOK += check.length();
            OKLabel.setText(format(OKs, 5)+" files / "+(bytesOK/1024/1024)+" MB seem to be OK");
          } else {
            println("--> MD5 differs");
            printlnError(name+" MD5 differs");
            MD5Errors++;
            bytesError += check.length();
            showErrorNum();
          }
        } catch (Exception e) {
        println("--> "+e.getMessage());
        printlnError(name+" "+e.getMessage());
        if (e instanceof IOException) {
          readErrors++;
          showErrorNum();
        }
        }
      }
      // Stored whatever the outcome, missing or unreadable files included, so a later list naming
      // the same path takes the first branch.
      expectedSums.put(path, expected);
    }
  }
  
  /**
   * JPanel laid out by a BoxLayout along axis a, a BoxLayout constant such as Y_AXIS.
   */
  private static class MyBox extends JPanel {
    MyBox(int a) {
      setLayout(new BoxLayout(this, a));
    }
  }
}
