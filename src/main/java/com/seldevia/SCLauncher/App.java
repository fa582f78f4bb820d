package com.seldevia.SCLauncher;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the launcher window. The update check starts with it, when the view creates its
 * ActionController.
 */
public class App extends Application {
	
	/**
	 * The update server's root. The start parameter --clientDownloadUrl=URL replaces it.
	 */
	public static String clientDownloadUrl = "http://localhost:8080";
	
	/**
	 * The game's program, from --gameExecutable=PATH, or null when none was given. A relative
	 * path is taken from the game directory.
	 */
	public static String gameExecutable;
	
	@Override
	public void start(Stage stage) throws IOException {
		// Named parameters are read before the view loads, because loading it starts the check.
		Map<String, String> parameters = getParameters().getNamed();
		clientDownloadUrl = parameters.getOrDefault("clientDownloadUrl", clientDownloadUrl);
		gameExecutable = parameters.get("gameExecutable");
		
		stage.setTitle("SeldeVia Launcher");
		stage.setScene(new Scene(FXMLLoader.load(App.class.getResource("launcher.fxml"))));
		stage.show();
	}
	
	/**
	 * Game files are checked and downloaded in the working directory, which is also the
	 * launcher's install folder.
	 */
	public static String getGameDirectory() {
		return System.getProperty("user.dir");
	}
	
	/**
	 * The folder that holds the folder of the running launcher jar or classes, so that manifest
	 * paths app/... replace the launcher's own files (<root>/lib/app on Linux, <root>/app on
	 * Windows, Contents/app on macOS).
	 */
	public static String getLauncherBaseDirectory() {
		try {
			File code = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar lies in its folder, while a classes directory is its own folder.
			File folder = code.isDirectory() ? code : code.getParentFile();
			return folder.getParent();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public static void main(String[] args) {
		launch(args);
	}
}
