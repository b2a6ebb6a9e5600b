/**
 * These constants are shown in the About dialog and the --stdout banner.
 */
class Version {

  public static final String author = "Example Author";
  public static final String authorHome = "http://author.example";
  public static final String copyright = "Copyright (C) 2003-2004 "+author;
  public static final String eMail = "info@author.example";
  public static final String product = "MD5Verify";
  public static final String projectHome = "http://author.example/webCDwriter/";
  public static final String version = "20040422";

}
