/*
 * Exercises three menu commands of the main window: changing the data directory, checking for
 * updates online, and exiting. The data-directory test switches between two folders with their own
 * categories and accounts. Each switch must load the new folder's lists, and saving categories on
 * one folder must leave the other's file unchanged. The update test serves a version file from a
 * local HTTP server set as the HTTP proxy, then stops it to get the error message. The exit test
 * checks that window size, column width and account edits are written out.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MenuTest {
	/**
	 * The handler is set before the menu click opens the dialog, and the YES answer is queued
	 * before Ok for the question that Ok raises.
	 */
	static void changeDataDirectory(final File dir) {
		Fixture.onShell("Data Directory Setup", s -> {
			Fixture.find(s, Text.class, null).setText(dir.getPath());
			Fixture.answer(SWT.YES);
			Fixture.click(Fixture.find(s, Button.class, "Ok"));
		});
		Fixture.click(Fixture.fileMenu("&Change data directory"));
	}

	@Test
	public void changedDataDirectoryBringsItsAccountsAndCategories() throws Exception {
		File a = Fixture.folder(), b = Fixture.folder();
		Fixture.write(new File(b, "categories.lst"), "Travel=~air\n");
		Fixture.load(b, HomePageTest.BANK2);
		Fixture.write(new File(a, "categories.lst"), "Groceries=grocer\n");
		Fixture.load(a, ImportTest.BANK);
		String aCategories = Fixture.read(new File(a, "categories.lst"));
		Fixture.startMain(a);

		changeDataDirectory(b);
		assertEquals("2222", Viewer.accounts.get(0).id);
		assertEquals("Travel", Viewer.categories.get(0).category);
		// Saving while folder b is current must write only b's categories, so after switching
		// back, a's file is still byte for byte what it was.
		Viewer.saveCategories();
		changeDataDirectory(a);
		assertEquals("Groceries", Viewer.categories.get(0).category);
		assertEquals(aCategories, Fixture.read(new File(a, "categories.lst")));
	}

	@Test
	public void checkForUpdatesReadsTheServersVersion() throws Exception {
		Fixture.startMain(Fixture.folder());
		// The response body is the stub's version file, read relative to the working directory.
		final byte[] version = Files.readAllBytes(new File("stubs/update-server/files/ofxviewer.version").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/ofxviewer.version", x -> {
			x.sendResponseHeaders(200, version.length);
			OutputStream out = x.getResponseBody();
			out.write(version);
			out.close();
		});
		server.start();
		// With the local server as HTTP proxy, the request for the update host's version file
		// reaches it whatever the host name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			// The second menu of the menu bar is taken as Help.
			Menu help = Viewer.menuBar.getItems()[1].getMenu();
			Fixture.answer(SWT.OK);
			Fixture.click(Fixture.item(help, "&Check for Updates Online"));
			assertEquals("OFXViewer is up to date.", Fixture.messages.lastElement());

			// Once the server is stopped, the next check cannot connect, and its message names the
			// update host.
			server.stop(0);
			Fixture.answer(SWT.OK);
			Fixture.click(Fixture.item(help, "&Check for Updates Online"));
			assertTrue(Fixture.messages.lastElement(), Fixture.messages.lastElement().startsWith("Unable to reach www.vendor.example"));
		} finally {
			// Runs even when an assertion fails, so the port is released and the proxy settings do
			// not leak into later tests.
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void exitSavesGeometryColumnsAndAccounts() throws Exception {
		File dir = Fixture.folder();
		Fixture.load(dir, ImportTest.BANK);
		Fixture.startMain(dir);
		Viewer.mainShell.setSize(900, 650);
		Account acc = Fixture.account("1111");
		AccountViewer v = Fixture.view(acc);
		// Column 2's width is stored under the acv_col_name_size key in the rc file.
		v.table.getColumn(2).setWidth(211);
		acc.setVar(Account.Var.name, "Renamed");
		// Exit disposes the main shell and writes both the rc file and the modified accounts, with
		// no separate save call.
		Fixture.click(Fixture.fileMenu("E&xit"));
		assertTrue(Viewer.mainShell.isDisposed());
		String rc = Fixture.read(new File(Config.rcFileName));
		assertTrue(rc, rc.contains("width=900\n"));
		assertTrue(rc, rc.contains("acv_col_name_size=211\n"));
		assertTrue(Fixture.read(new File(acc.filePath)).contains("=,name,Renamed\n"));
	}
}
