/*
 * Drives the launcher end to end on the JavaFX thread: each test fills its own server folder and
 * game directory, loads launcher.fxml so the controller starts its check, then polls the status
 * label and presses dialog buttons until the expected outcome shows. One HTTP server answers GET
 * and HEAD from serverRoot, and App.clientDownloadUrl points at it for the whole class. Tests that
 * need a passing manifest first let the signed fetch fail, then swap in a retriever that returns
 * plain text and check again. After each test, user.dir and App.gameExecutable are reset and all
 * windows hidden, because the FX platform and the server outlive single tests.
 */
package com.seldevia.SCLauncher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldevia.SCLauncher.update.PatchFileRetriever;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher's jobs through the real view and controller, against a local update server.
 */
class LauncherTest {

	static HttpServer server;
	static Path serverRoot;
	static String userDir = System.getProperty("user.dir");

	@TempDir
	Path gameDir;

	@BeforeAll
	static void startServerAndFx() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the server
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path without its leading slash is resolved against serverRoot, which
			// each test replaces, so a test serves only the files it wrote.
			Path file = serverRoot.resolve(exchange.getRequestURI().getPath().substring(1));
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				boolean head = exchange.getRequestMethod().equals("HEAD");
				// Content-Length is set by hand so that a HEAD request, which sends no body
				// (length -1), still reports the file's size.
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, head ? -1 : body.length);
				if (!head) exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		App.clientDownloadUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// Platform.startup may run only once per JVM, so the platform must not exit when
		// closeWindows hides the last window.
		Platform.setImplicitExit(false);
		Platform.startup(() -> {});
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void useGameDir(@TempDir Path root) {
		serverRoot = root;
		// App.getGameDirectory reads user.dir, so the launcher checks and writes files in this
		// test's temporary folder.
		System.setProperty("user.dir", gameDir.toString());
	}

	@AfterEach
	void closeWindows() throws Exception {
		System.setProperty("user.dir", userDir);
		App.gameExecutable = null;
		onFx(() -> {
			// Hiding a window removes it from Window.getWindows, so the list is copied before
			// walking it.
			new ArrayList<>(Window.getWindows()).forEach(Window::hide);
			return null;
		});
	}

	@Test
	void checkWithoutManifestAsksToUpdate() throws Exception {
		ActionController controller = open();
		waitForStatus(controller, "Game files out of date. Update is required.");
		// Cancel answers the update prompt without starting any download.
		press(ButtonType.CANCEL);
	}

	@Test
	void checkRefusesForeignSignatureAndPassesMatchingFiles() throws Exception {
		Files.writeString(gameDir.resolve("a.txt"), "same");
		ActionController controller = openBehindCheck("a.txt SHA256: " + sha256("same".getBytes()) + "\n");
		waitForStatus(controller, "Game files are up to date. No update required.");
		assertFalse(onFx(() -> controller.getPlayButton().isDisabled()));
	}

	@Test
	void updateDownloadsAndVerifiesOutdatedFiles() throws Exception {
		byte[] data = new byte[5000];
		// A non-zero last byte makes a short or truncated download fail the byte comparison below.
		data[4999] = 7;
		// Manifest paths are fetched from under the SeldeVia folder on the server.
		serve("SeldeVia/data/a.bin", data);
		serve("SeldeVia/b.txt", "new".getBytes());
		Files.writeString(gameDir.resolve("b.txt"), "old");
		ActionController controller = update("data/a.bin SHA256: " + sha256(data) + "\nb.txt SHA256: " + sha256("new".getBytes()));
		waitForStatus(controller, "Game files update complete.");
		press(ButtonType.OK);
		assertArrayEquals(data, Files.readAllBytes(gameDir.resolve("data/a.bin")));
		assertEquals("new", Files.readString(gameDir.resolve("b.txt")));
		assertFalse(onFx(() -> controller.getPlayButton().isDisabled()));
		assertEquals(1.0, onFx(() -> controller.getTotalProgressBar().getProgress()));
		// The two served files hold 5000 + 3 = 5003 bytes, and the label shows that as 4.9 kB,
		// that is divided by 1024 and rounded to one place.
		assertTrue(onFx(() -> controller.getTotalProgressBarLabel().getText()).startsWith("Total Progress: 100.00% ( 4.9 kB / 4.9 kB )"));
		assertTrue(onFx(() -> controller.getIndividualProgressBarLabel().getText()).startsWith("Downloading: 100.00%"));
	}

	@Test
	void updateDeletesFileWithWrongHash() throws Exception {
		serve("SeldeVia/a.txt", "tampered".getBytes());
		ActionController controller = update("a.txt SHA256: " + sha256("genuine".getBytes()));
		waitForStatus(controller, "Game files update failed. Please restart the launcher.");
		// The file with the wrong hash must not remain in the game directory.
		assertFalse(Files.exists(gameDir.resolve("a.txt")));
	}

	@Test
	void launcherUpdateGoesToLauncherBaseDirectory() throws Exception {
		// The launcher runs from target/classes here, so target is its base directory.
		Path launcherFile = Path.of(userDir, "target", "app", "self-update-test.txt");
		// The launcher's own file is served under the linux folder, so this test expects a Linux
		// host.
		serve("SeldeVia/linux/app/self-update-test.txt", "launcher".getBytes());
		try {
			ActionController controller = update("app/self-update-test.txt SHA256: " + sha256("launcher".getBytes()));
			// No bin/SeldeVia in the working directory, so the restart fails and Play is offered.
			waitForStatus(controller, "Launcher updated. Please restart manually.");
			assertEquals("launcher", Files.readString(launcherFile));
			assertFalse(onFx(() -> controller.getPlayButton().isDisabled()));
		} finally {
			Files.deleteIfExists(launcherFile);
		}
	}

	@Test
	void playStartsGameInGameDirectory() throws Exception {
		// The script creates its marker in its working directory, so the marker appearing in
		// gameDir shows the process started there.
		Files.writeString(gameDir.resolve("game.sh"), "#!/bin/sh\ntouch game-started\n");
		gameDir.resolve("game.sh").toFile().setExecutable(true);
		ActionController controller = openBehindCheck("");
		waitForStatus(controller, "Game files are up to date. No update required.");
		// A relative name is resolved against the game directory.
		App.gameExecutable = "game.sh";
		onFx(() -> { controller.getPlayButton().fire(); return null; });
		waitFor(() -> Files.exists(gameDir.resolve("game-started")));

		// An absolute path to a missing file makes the process start throw, which turns the status
		// red.
		App.gameExecutable = gameDir.resolve("missing-game").toString();
		onFx(() -> { controller.getPlayButton().fire(); return null; });
		// fire runs playGame on the FX thread before onFx returns, so the status is already set
		// here.
		assertTrue(onFx(() -> controller.getFilesUpToDateStatus().getText()).startsWith("Failed to start the game"));
		assertEquals(Color.RED, onFx(() -> controller.getFilesUpToDateStatus().getTextFill()));
	}

	/** Loads the view as App does, which starts the update check. */
	static ActionController open() throws Exception {
		return onFx(() -> {
			FXMLLoader loader = new FXMLLoader(App.class.getResource("launcher.fxml"));
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.load()));
			stage.show();
			return loader.getController();
		});
	}

	/**
	 * Serves a manifest whose signature was not made with the pinned key, so the first check fails,
	 * then checks again with a retriever that returns the given manifest text.
	 */
	ActionController openBehindCheck(String manifest) throws Exception {
		serve("fileHashes.txt", manifest.getBytes());
		serve("fileHashes.txt.sig", new byte[64]);
		ActionController controller = open();
		waitForStatus(controller, "Failed to check for updates. Please restart the launcher.");
		// The replacement retriever skips the server and its signature and returns the manifest
		// text as given.
		controller.getUpdateManager().setPatchFileRetriever(new PatchFileRetriever() {
			@Override
			public String fetchUpdateManifest() {
				return manifest;
			}
		});
		controller.getUpdateManager().checkForUpdates();
		return controller;
	}

	/** Checks behind the signature, and answers OK when asked to update. */
	ActionController update(String manifest) throws Exception {
		ActionController controller = openBehindCheck(manifest);
		waitForStatus(controller, "Game files out of date. Update is required.");
		press(ButtonType.OK);
		return controller;
	}

	void serve(String path, byte[] data) throws Exception {
		Files.createDirectories(serverRoot.resolve(path).getParent());
		Files.write(serverRoot.resolve(path), data);
	}

	static String sha256(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	/** Waits for a dialog and presses one of its buttons. */
	static void press(ButtonType type) throws Exception {
		// The window list belongs to the FX thread, so each poll reads it there and takes the
		// first showing dialog's button of the given type.
		Callable<Optional<Button>> button = () -> onFx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (Button) ((DialogPane) w.getScene().getRoot()).lookupButton(type)).findFirst());
		waitFor(() -> button.call().isPresent());
		Button found = button.call().get();
		onFx(() -> { found.fire(); return null; });
	}

	static void waitForStatus(ActionController controller, String text) throws Exception {
		waitFor(() -> text.equals(onFx(() -> controller.getFilesUpToDateStatus().getText())));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times at 100 ms, about 20 seconds, then one last check decides pass or
		// fail.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static <T> T onFx(Callable<T> call) throws Exception {
		// The caller blocks until the FX thread has run the call, so this must not be called from
		// the FX thread itself, or it would wait on itself forever.
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get();
	}
}
