package org.lormevik.desktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

/**
 * <p>
 * An utility class to try to run a desktop open/browse. It uses
 * java.awt.Desktop when available and falls back to native commands otherwise.
 * It supports the following systems:
 * <ul>
 * <li>JDK1.6 (awt.Desktop class)
 * <li>Windows9X
 * <li>Windows
 * <li>Linux (xdg-open, gnome-open, kfmclient)
 * <li>Mac OSX Desktop
 * </ul>
 * </p>
 */
public abstract class Desktop {

	/*
	 * Java on Windows 95 can use command.com, Windows NT, Windows 2000, Windows
	 * XP and Windows Vista can use cmd.exe
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();
	/**
	 * Probed in this order; LinuxDesktop uses the first one that exists as a regular file.
	 */
	private static final String[] LINUX_OPENERS = { "/usr/bin/xdg-open", "/usr/bin/gnome-open", "/usr/bin/kfmclient" };

	private static final Method getDesktop;
	private static final Method open;
	private static final Method browse;

	private static Desktop instance;

	/*
	 * Static initializer to determine if java.awt.Desktop can be used: check if
	 * java.awt.Desktop exists in the JVM, if so, 1) the basic version of the
	 * Desktop.getDesktop() call is supported and 2) check if the current
	 * environment is supported via the Desktop.isDesktopSupported() call which
	 * will return true if the Toolkit.getDefaultToolkit().isDesktopSupported()
	 * is true. The Toolkit.getDefaultToolkit().isDesktopSupported() returns
	 * true if the Desktop API is supported on the underlying platform on which
	 * the Java software is running. To sum up, if this does not throw, the
	 * desktop supports is there
	 */
	static {
		// The lookups are reflective so this class still loads on JVMs without java.awt.Desktop.
		// An exception, or an isDesktopSupported result of false, leaves getDesktop null, so
		// getDesktop() falls back to the native commands.
		Class<?> desktopClass = null;
		Method isDesktopSupportedMethod = null;
		Method getDesktopMethod = null;
		Method openMethod = null;
		Method browseMethod = null;
		try {
			desktopClass = Class.forName("java.awt.Desktop");
			isDesktopSupportedMethod = desktopClass.getMethod("isDesktopSupported");
			getDesktopMethod = desktopClass.getMethod("getDesktop");
			openMethod = desktopClass.getMethod("open", File.class);
			browseMethod = desktopClass.getMethod("browse", URI.class);
			Boolean supported = (Boolean) isDesktopSupportedMethod.invoke(null);
			// the environment is not fully supported
			if (!supported) {
				throw new Exception("Desktop not supported");
			}
		} catch (Exception e) {
			getDesktopMethod = null;
		}
		getDesktop = getDesktopMethod;
		open = openMethod;
		browse = browseMethod;
	}

	// force the use of getDesktop()
	private Desktop() {
	}

	/**
	 * Singleton
	 * 
	 * @return a desktop object
	 */
	public static synchronized Desktop getDesktop() {
		// Synchronized, so only one instance is ever built. On an unsupported platform the
		// exception leaves instance null, and every later call throws again.
		if (null == instance) {
			// Placeholder only; every branch below replaces it or throws.
			Desktop desktop = new Desktop() {

				@Override
				protected int executeOpen(File file) throws IOException {
					throw new UnsupportedOperationException();
				}

				@Override
				protected int executeBrowse(URL url) throws IOException {
					throw new UnsupportedOperationException();
				}
			};
			// decision tree
			if (hasJdk6Desktop() && null != getDesktop) {
				// Chosen only when the static probe found java.awt.Desktop supported. Failures
				// then surface per call as UnsupportedOperationException.
				desktop = new Jdk6Desktop();
			} else if (isWindows9X()) {
				desktop = new Windows9xDesktop();
			} else if (isWindows()) {
				desktop = new WindowsDesktop();
			} else if (isMac()) {
				desktop = new OSXDesktop();
			} else if (isLinux() || isXdgDesktop()) {
				desktop = new LinuxDesktop();
			} else {
				throw new UnsupportedOperationException(String.format("The platform %s is not supported ", OS));
			}
			instance = desktop;
		}
		return instance;
	}

	/**
	 * Execute the open of a file
	 * 
	 * @param file
	 *            the file
	 * @return the result code (0 on success)
	 */
	public int open(File file) throws IOException {
		return executeOpen(file);
	}

	/**
	 * Execute the open of an URL
	 * 
	 * @param url
	 *            the URL
	 * @return the result code (0 on success)
	 */
	public int browse(URL url) throws IOException {
		return executeBrowse(url);
	}

	/**
	 * Execute the open of a file
	 * 
	 * @param file
	 *            the file
	 * @return the result code (0 on success)
	 */
	protected abstract int executeOpen(File file) throws IOException;

	/**
	 * Execute the open of an URL
	 * 
	 * @param url
	 *            the URL
	 * @return the result code (0 on success)
	 */
	protected abstract int executeBrowse(URL url) throws IOException;

	/**
	 * Drains a child's output so the child never blocks on a full pipe. It is a daemon so it never
	 * keeps the JVM alive.
	 */
	private static class StreamEater extends Thread {

		/* Reads processes standard output or standard error. */
		InputStream in;

		public StreamEater(InputStream in) {
			this.in = in;
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buff = new byte[1024];
			try {
				// Reads until end of stream; a read error just ends the thread.
				while (in.read(buff) >= 0)
					;
				in.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Starts cmdLine without a shell, blocks until the process exits and returns its exit code.
	 */
	protected int runProcess(String[] cmdLine) throws IOException {
		ProcessBuilder procBuilder = new ProcessBuilder(Arrays.asList(cmdLine));
		// Merging stderr into stdout lets one StreamEater drain both streams.
		procBuilder.redirectErrorStream(true);
		Process process = procBuilder.start();
		process.getOutputStream().close();
		new StreamEater(process.getInputStream()).start();
		int result = 0;
		boolean terminated = false;
		// Interrupts are swallowed and the wait is retried. This only returns after exit, and the
		// caller's interrupt status is not restored.
		while (!terminated) {
			try {
				result = process.waitFor();
				terminated = true;
			} catch (InterruptedException ignore) {
			}
		}
		return result;
	}

	/**
	 * jdk1.6 or bigger
	 * 
	 * @return if the jdk (plus awt) have the java.awt.Desktop class
	 */
	public static boolean hasJdk6Desktop() {
		try {
			Class.forName("java.awt.Desktop");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return if the operation system is windows
	 */
	public static boolean isWindows() {
		// Any name containing "nt" also counts as Windows.
		return (OS.indexOf("windows") != -1 || OS.indexOf("nt") != -1);
	}

	/**
	 * 
	 * @return if the operation system is mac/osx
	 */
	public static boolean isMac() {
		return OS.indexOf("mac") != -1;
	}

	/**
	 * 
	 * @return if the operation system is linux/unix
	 */
	public static boolean isLinux() {
		return OS.indexOf("linux") != -1;
	}

	/**
	 * 
	 * @return if the operation system is windows 95 or 98
	 */
	public static boolean isWindows9X() {
		// Exact match on the lowercased name, unlike the substring tests.
		return OS.equals("windows 95") || OS.equals("windows 98");
	}

	/**
	 * Xdg desktops
	 * 
	 * @return if the operation system has xdg-open
	 */
	public static boolean isXdgDesktop() {
		// Only existence is checked, not whether the file is executable.
		File f = new File("/usr/bin/xdg-open");
		return f.exists() && f.isFile();
	}

	private static class Jdk6Desktop extends Desktop {

		private Jdk6Desktop() {
		}

		@Override
		protected int executeOpen(File file) throws IOException {
			// Returns 0 on success. Any reflective or desktop failure becomes
			// UnsupportedOperationException.
			try {
				Object desktop = getDesktop.invoke(null);
				open.invoke(desktop, file);
			} catch (Exception e) {
				throw new UnsupportedOperationException("Could not open the file", e);
			}
			return 0;
		}

		@Override
		protected int executeBrowse(URL url) throws IOException {
			try {
				Object desktop = getDesktop.invoke(null);
				// A URL that is not a valid URI also ends up as UnsupportedOperationException.
				browse.invoke(desktop, url.toURI());
			} catch (Exception e) {
				throw new UnsupportedOperationException("Could not open the file", e);
			}
			return 0;
		}
	}

	private static class LinuxDesktop extends Desktop {

		private String execFile;

		public LinuxDesktop() {
			boolean found = false;
			for (String s : LINUX_OPENERS) {
				File f = new File(s);
				if (f.exists() && f.isFile()) {
					execFile = s;
					found = true;
					break;
				}
			}

			if (!found) {
				// Bare name, resolved through PATH when the process starts.
				execFile = "xdg-open";
			}
		}

		@Override
		protected int executeOpen(File file) throws IOException {
			// A canonical path keeps the child independent of this JVM's working directory;
			// resolving it can throw IOException.
			String[] cmdarray = { execFile, file.getCanonicalPath() };
			return runProcess(cmdarray);
		}

		@Override
		protected int executeBrowse(URL url) throws IOException {
			String[] cmdarray = { execFile, url.toString() };
			return runProcess(cmdarray);
		}
	}

	private static class OSXDesktop extends Desktop {

		private OSXDesktop() {
		}

		@Override
		protected int executeOpen(File file) throws IOException {
			String[] cmdarray = { "/usr/bin/open", file.getCanonicalPath() };
			return runProcess(cmdarray);
		}

		@Override
		protected int executeBrowse(URL url) throws IOException {
			String[] cmdarray = { "/usr/bin/open", url.toString() };
			return runProcess(cmdarray);
		}
	}

	private static class WindowsDesktop extends Desktop {

		private WindowsDesktop() {
		}

		/*
		 * Java on Windows NT, 2000, XP and Vista can use cmd.exe
		 */
		@Override
		protected int executeOpen(File file) throws IOException {
			// start is a cmd built-in, so it has to run through cmd.exe /c rather than directly. The
			// empty title keeps start from taking a quoted path (one with spaces) as the title.
			String[] cmdarray = { "cmd.exe", "/c", "start", "\"\"", file.getCanonicalPath() };
			return runProcess(cmdarray);
		}

		@Override
		protected int executeBrowse(URL url) throws IOException {
			// No shell, so the ampersands of a query stay in the URL.
			String[] cmdarray = { "rundll32", "url.dll,FileProtocolHandler", url.toString() };
			return runProcess(cmdarray);
		}
	}

	private static class Windows9xDesktop extends Desktop {

		private Windows9xDesktop() {
		}

		/*
		 * Java on some versions of Windows 95 may use command.com
		 */
		@Override
		protected int executeOpen(File file) throws IOException {
			String[] cmdarray = { "command.com", "/C", "start", file.getCanonicalPath() };
			return runProcess(cmdarray);
		}

		@Override
		protected int executeBrowse(URL url) throws IOException {
			String[] cmdarray = { "command.com", "/C", "start", url.toString() };
			return runProcess(cmdarray);
		}
	}

	// test code here
	public static void main(String[] args) throws Exception {
		System.out.println(getDesktop().open(new File("/home/user/document001.pdf")));
	}
}
