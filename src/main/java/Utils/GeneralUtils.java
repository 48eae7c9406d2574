/*
 * Static helpers used across the program: UTC timestamp formatting and parsing through one lazily
 * built formatter, cleanup and validation of e-mail address lists, string joining and splitting,
 * path joining, log formatting of errors and stack traces, manifest lookup, and small conversions.
 * formatAddressList passes each address through sanitizeEmail. sanitizeEmail and
 * getManifestAttributes use getErrorMessage when they log a failure. Three static fields hold
 * cached state: the date formatter, the loaded manifest and the line separator, each built on
 * first use and reused afterwards.
 */
package Utils;

import Contacts.OsDetector;
import Syncronization.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.NotesException;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;

public final class GeneralUtils {
	
	private static Logger logger = Logger.getLogger("mainlogger");
	
	/**
	 * Built on the first call to getDateFormat; formatDate and parseDate both go through it, so
	 * they share one pattern and the UTC zone.
	 */
	private static SimpleDateFormat dateFormat = null;

	private static SimpleDateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// UTC makes formatDate and parseDate independent of the host time zone, so text
			// written on one machine parses to the same instant on another.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return dateFormat;
	}
	
	/**
	 * Any parse failure yields false, including null, a decimal point or a value beyond int range:
	 * "123" is true, while "12.3" and "3000000000" are false.
	 */
	public static boolean isInteger(String str) {
	    try {
	        Integer.parseInt(str);
	    } catch(Exception e) {
	    	return false;
	    }
	    // only got here if we didn't return false
	    return true;
	}
	
	/**
	 * Format date as yyyy-MM-dd HH:mm:ss.SSS (UTC)
	 * @param date input date
	 * @return resulting string (UTC)
	 */
	public static String formatDate(Date date) {
		return getDateFormat().format(date);
	}
	
	/**
	 * Parse yyyy-MM-dd HH:mm:ss.SSS (UTC) date to Date object
	 * @param sDate string value
	 * @return parsed date
	 */
	public static Date parseDate(String sDate) {
		try {
			// Returns null instead of throwing when the text doesn't start with the pattern, so
			// callers must check for null.
			return getDateFormat().parse(sDate);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public static String formatAddressList(String list) {
		if (list == null) {
			return null;
		}
		String listSeparator = "";
		if (list.contains(",")) {
			listSeparator = ",";
		}
		// analyze the string to extract all email addresses
		StringBuilder sb = new StringBuilder();
		if (list.contains("<") && list.contains(">")) {
			int start, end = 0;
			// end holds the last '>' found, so each pass looks for the next '<' after it. The loop
			// stops when no '<' remains or a '<' has no matching '>'.
			while(end <= list.length()) {
				start = list.indexOf("<", end);
				if (start >= 0) {
					end = list.indexOf(">", start);
					if (end >= 0) {
						if (sb.length() > 0) {
							sb.append(listSeparator);
						}
						sb.append("<" + sanitizeEmail(list.substring(start + 1, end)) + ">");
					} else {
						break;
					}
				} else {
					break;
				}
			}
		} else {
			if (listSeparator.length() <= 0) {
				listSeparator = " ";
			}
			// split takes a regular expression; both "," and " " match literally.
			String[] addresses = list.split(listSeparator);
			for (int i = 0; i < addresses.length; i++) {
				String address = sanitizeEmail(addresses[i]);
				if (address.length() > 0) {
					if (sb.length() > 0) {
						sb.append(listSeparator);
					}
					sb.append(address);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Allows letters, digits, hyphen, dot, @, angle brackets, plus, underscore and space. The
	 * trailing * lets matches() test either a whole string or a single character.
	 */
	private static Pattern allowedCharsPattern = Pattern.compile("[a-zA-Z\\d\\-\\.\\@\\<\\>\\+\\_\\ ]*");
	
	private static String sanitizeEmail(String email) {
		if (email == null) {
			return "";
		}
		email = email.trim();
		if (email.length() <= 0) {
			return "";
		}
		try {
			Matcher matcher;
			StringBuilder sb = new StringBuilder();
			matcher = allowedCharsPattern.matcher(email);
			if (!matcher.matches()) {
				// recompose string from allowed chars only
		        for (int i = 0; i < email.length(); i++) {
		        	String s = email.substring(i, i + 1);
		        	matcher = allowedCharsPattern.matcher(s);
		        	if (matcher.matches()) {
		        		sb.append(s);
		        	}
		        }
		        // If every character was disallowed, the trimmed original is kept rather than
		        // replaced by an empty string.
		        if (sb.length() > 0) {
		        	email = sb.toString();
		        }
			}
	        
	        // remove all duplicates of @, keeping the last one
	        sb = new StringBuilder();
	        boolean dupFound = false;
	        String s = "";
	        // Walks from the end, so the first '@' met is the last one in the string. That one is
	        // kept and every earlier '@' is dropped, leaving the text reversed in sb.
	        for (int i = email.length() - 1; i >= 0; i--) {
	        	s = email.substring(i, i + 1);
	        	boolean isDup = s.equalsIgnoreCase("@");
	        	if (!isDup || !dupFound) {
	        		sb.append(s);
	        	}
	        	if (isDup && !dupFound) {
	        		dupFound = true;
	        	}
	        }
	        
	        // return new string
	        if (sb.length() > 0) {
	        	// invert final string
	        	StringBuilder sb2 = new StringBuilder();
	        	// Reverses sb back into the original character order.
	        	s = sb.toString();
		        for (int i = s.length() - 1; i >= 0; i--) {
		        	sb2.append(s.substring(i, i + 1));
		        }
		        email = sb2.toString();
	        }
	        
	        if (email.length() > 0) {
	        	if (!email.contains("@")) {
	        		email += "@";
	        	}
	        	int i = email.lastIndexOf("@");
	        	// True when '@' is the final character, meaning the domain part is empty; a fixed
	        	// domain is appended so the result has the user@domain shape, e.g. "bob" becomes
	        	// "bob@" plus that domain.
	        	if (i >= email.length() - 1) {
	        		// complete a missing domain part
	        		email += "temp.sync-tool.example";
	        	}
	        }
	        
			return email;
        } catch (Exception e) {
        	// unexpected error occurred
        	logger.warn(getErrorMessage(e), e);
        	// On an unexpected error, the value as cleaned so far is returned, so one bad address
        	// doesn't fail the whole list.
        	return email;
        }
	}
	
	/**
	 * Join string items with specified delimiter
	 * @param list an iterable collection with items
	 * @param delimiter delimiter
	 * @return string results
	 */
	public static String joinIterable(Iterable<String> list, String delimiter) {
		// A null list gives "". The delimiter goes only between items, so ["a","b"] with ", "
		// gives "a, b".
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String item : list) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(item.toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Join string items with specified delimiter
	 * @param list string array
	 * @param delimiter delimiter
	 * @return string results
	 */
	public static String joinArray(String[] list, String delimiter) {
		// Same joining rule as joinIterable, applied to an array.
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String item : list) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(item.toString());
			}
		}
		return sb.toString();
	}
	
	public static ArrayList<String> split(String str, String sep) {
		ArrayList<String> al = new ArrayList<String>();
		// sep is a regular expression, and String.split drops trailing empty strings, so "a,b,,"
		// split on "," gives [a, b].
		String[] arr = str.split(sep);
		for (String s : arr) {
			al.add(s);
		}
		return al;
	}
	
	/**
	 * Join parent folder path and child folder path
	 * @param parent parent folder path
	 * @param child child folder path
	 * @return joined folder path
	 */
	public static String joinPath(String parent, String child) {
		// The separator is the first backslash or slash found, checking the parent before the
		// child and backslash before slash; if there is none, the current OS decides. Exactly one
		// separator ends up between the parts: "/a/" with "/b" gives "/a/b".
		String result = "";
		String delim = "";
		parent = parent.trim();
		child = child.trim();
		if (parent.contains("\\")) {
			delim = "\\";
		} else if (parent.contains("/")) {
			delim = "/";
		} else if (child.contains("\\")) {
			delim = "\\";
		} else if (child.contains("/")) {
			delim = "/";
		}
		if (delim.length() <= 0) {
			// get OS
			delim = (OsDetector.getCurrentSystem() == Settings.CurrentOS.System.WINDOWS ? "\\" : "/");
		}
		if (!parent.endsWith(delim)) {
			parent += delim;
		}
		// Only one leading separator is removed from the child.
		if (child.startsWith(delim)) {
			child = child.substring(1);
		}
		result += parent + child;
		return result;
	}
	
	public static Date getStartOfDay() {
	    // Midnight of the current day in the JVM's default time zone, not the UTC used by
	    // formatDate.
	    Calendar date = Calendar.getInstance();
	    date.set(Calendar.HOUR_OF_DAY, 0);
	    date.set(Calendar.MINUTE, 0);
	    date.set(Calendar.SECOND, 0);
	    date.set(Calendar.MILLISECOND, 0);
	    return date.getTime();
	}
	
	public static StringBuilder formatStackTrace(Thread thread) {
		StringBuilder builder = new StringBuilder();
		if (thread == null) {
			builder.append("WARN: thread is null");
			return builder;
		}
		StackTraceElement[] stackTrace = thread.getStackTrace();
		// The first two frames are skipped. Each line is tab-indented, and lines are separated by
		// newlines with none after the last.
		for (int i = 2; i < stackTrace.length; i++) {
			builder.append("\t at " + stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "("
					+ (stackTrace[i].isNativeMethod() ? "Native Method" : stackTrace[i].getFileName())
					+ (stackTrace[i].getLineNumber() > 0 ? ":" + stackTrace[i].getLineNumber() : "") + ")");
			if (i < stackTrace.length - 1) {
				builder.append("\n");
			}
		}
		return builder;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void logAsmThreadStacks(String title) {
		logger.debug(title);
		// Snapshot of every live thread's stack. Only threads whose names begin with "ASM " are
		// logged, each as one debug entry.
		Map map = Thread.getAllStackTraces();
	    for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
	      Thread t = (Thread) iterator.next();
	      if (t.getName().startsWith("ASM ")) {
	    	  StringBuilder builder = new StringBuilder();
	    	  builder.append("Thread \"" + t.getName() + "\" Stack:\n");
	    	  StackTraceElement[] trace = (StackTraceElement[])map.get(t);
	    	  for (int i = 0; i < trace.length; i++) {
	    		  builder.append("\tat " + trace[i]);
	    		  if (i < trace.length - 1) {
	    			  builder.append("\n");
	    		  }
	    	  }
	    	  logger.debug(builder.toString());
	      }
	    }
	}
	
	/**
	 * Uses the NotesException text if it is non-empty, then a non-blank getMessage(), and falls
	 * back to toString(), which always includes the class name.
	 */
	public static String getErrorMessage(Throwable e) {
		String message = "";
		if (e instanceof NotesException) {
			NotesException ne = ((NotesException)e);
			message = ne.text != null && ne.text.length() > 0 ? ne.text : "";
		}
		if (message.length() <= 0) {
			message = (e.getMessage() != null && e.getMessage().trim().length() > 0 ? e.getMessage() : e.toString());
		}
		return message;
	}
	
	private static Manifest manifest = null;
	
	/**
	 * Loaded once and cached. The JAR is looked for in the working directory first and then under
	 * lib/. If opening fails, an empty manifest is cached, so later calls return empty attributes
	 * without retrying.
	 */
	public static Attributes getManifestAttributes() {
		if (manifest == null) {
			// read manifest from JAR
	    	try {
	    		String jarPath = "";
	    		if (!(new File("AweSync.Mail.jar")).exists()) {
	    			jarPath = "lib/";
	    		}
				JarFile jf = new JarFile(jarPath + "AweSync.Mail.jar");
				manifest = jf.getManifest();
				jf.close();
			} catch (IOException e) {
				logger.warn("Can't open manifest from JAR file \"AweSync.Mail.jar\": " + GeneralUtils.getErrorMessage(e), e);
				manifest = new Manifest();
			}
		}
    	return manifest.getMainAttributes();
	}
	
	public static String getImplementationTitle() {
		Attributes attrs = getManifestAttributes();
		// Null when the attribute is absent, which includes the case where the manifest load
		// failed.
		return attrs.getValue("Implementation-Title");
	}
	
	public static String formatDateYmd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar months are zero-based, hence the +1. Fields are not zero-padded, so the fifth
		// day of the third month ends in "-3-5"; the default time zone applies.
		return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public static String urlEncode(String str) throws UnsupportedEncodingException {
		// URLEncoder encodes spaces as '+' (form style); swapping them for %20 gives path-style
		// spaces. A literal '+' was already encoded as %2B, so the swap doesn't touch it.
		return URLEncoder.encode(str, "utf-8").replace("+", "%20");
	}
	
	@SuppressWarnings("rawtypes")
	public static ArrayList<String> vectorToList(Vector v) {
		// A null vector gives an empty list; null elements are skipped and the others are
		// converted with toString.
		ArrayList<String> list = new ArrayList<String>();
		if (v != null) {
			for (Object o : v) {
				if (o != null) {
					list.add(o.toString());
				}
			}
		}
		return list;
	}
	
	public static boolean isValidEmail(String email) {
		// For the "Name <addr>" form, only the text between the first '<' and the next '>' is
		// validated. If the only '>' comes before the '<', the address is invalid.
		if (email.contains("<") && email.contains(">")) {
			int start = email.indexOf("<");
			int end = email.indexOf(">", start + 1);
			if (end < 0) {
				return false;
			}
			email = email.substring(start + 1, end);
		}
		return EmailValidator.getInstance().isValid(email);
	}
	
	/**
	 * Generate a random hex id
	 * @return random hex id
	 */
	public static String randomHexId() {
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
	}
	
	/**
	 * Name of the program's logger, also passed where a source name is asked for.
	 */
	public static String getDefaultLoggerName() {
		return "mainlogger";
	}

	public static Date now() {
		return new Date();
	}
	
	public static String formatDateShort(Date date) {
		DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
		return df.format(date);
	}
	
	public static byte[] decodeBase64(String encodedText, boolean chunked) throws IOException {
		// convert input to stream
		ByteArrayInputStream in = new ByteArrayInputStream(encodedText.getBytes("utf-8"));
		// wrap the stream to decoder
		Base64InputStream decIn = new Base64InputStream(in, false);
		// read the decoded stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len;
		byte[] buf = new byte[1024];
		// read returns -1 at end of stream, which ends the loop; each pass decodes up to 1024
		// bytes.
		while ((len = decIn.read(buf)) > 0) {
		    out.write(buf, 0, len);
		}
		// convert the result to byte array
		return out.toByteArray();
	}
	
	public static boolean isEmpty(String str) {
		return str == null || str.length() <= 0;
	}
	
	public static boolean hasNoContent(ArrayList<String> list) {
		// Only the first element is checked: ["", "x"] counts as having no content, while ["x",
		// ""] does not.
		return (list == null || list.size() <= 0 || isEmpty(list.get(0)));
	}
	
	private static String lineSeparator = null;
	
	public static String getLineSeparator() {
		// Cached after the first lookup; falls back to CRLF when the property is missing or empty.
		if (isEmpty(lineSeparator)) {
			lineSeparator = System.getProperty("line.separator", null);
			if (isEmpty(lineSeparator)) {
				lineSeparator = "\r\n";
			}
		}
		return lineSeparator;
	}
	
}
