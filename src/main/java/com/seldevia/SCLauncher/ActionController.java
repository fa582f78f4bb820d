package com.seldevia.SCLauncher;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.paint.Color;

import lombok.Getter;

/**
 * Controller of launcher.fxml. The update check starts when the view loads, and UpdateManager
 * reports back through these controls and dialogs.
 */
public class ActionController {
	
	@FXML
	@Getter
	private Label filesUpToDateStatus;
	@FXML
	@Getter
	private ProgressBar individualProgressBar;
	@FXML
	@Getter
	private Label individualProgressBarLabel;
	@FXML
	@Getter
	private ProgressBar totalProgressBar;
	@FXML
	@Getter
	private Label totalProgressBarLabel;
	@FXML
	@Getter
	private Button playButton;
	@Getter
	private UpdateManager updateManager;
	
	/**
	 * Called by the FXML loader once the controls are injected.
	 */
	@FXML
	public void initialize() {
		updateManager = new UpdateManager();
		updateManager.initialize(this);
	}
	
	/**
	 * Asks the player to update. OK sizes, downloads and verifies the outdated files.
	 */
	public void promptForUpdate() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Update required");
		alert.setHeaderText("Game files are out of date.");
		alert.setContentText("Download the update now?");
		if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
			updateManager.calculateDownloadSizes(this);
		}
	}
	
	public void showUpdateComplete() {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("Update complete");
		alert.setHeaderText(null);
		alert.setContentText("The update is complete. Press Play to start the game.");
		alert.showAndWait();
	}
	
	/**
	 * Starts the game's program in the game directory. The launcher stays open.
	 */
	@FXML
	public void playGame() {
		try {
			if (App.gameExecutable == null) {
				throw new IOException("no --gameExecutable was given");
			}
			File game = new File(App.gameExecutable);
			if (!game.isAbsolute()) {
				game = new File(App.getGameDirectory(), App.gameExecutable);
			}
			new ProcessBuilder(game.getPath()).directory(new File(App.getGameDirectory())).inheritIO().start();
		} catch (IOException e) {
			filesUpToDateStatus.setTextFill(Color.RED);
			filesUpToDateStatus.setText("Failed to start the game: " + e.getMessage());
		}
	}
}
