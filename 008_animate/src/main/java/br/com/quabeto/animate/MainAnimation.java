/*
 * Shows a small utility-style "processing" window with a loading GIF and two centred labels, then
 * polls a fixed file once per second from a background timer thread. The JVM exits as soon as any
 * line of that file reads exactly "end", or after 20 ticks regardless. start builds and shows the
 * UI before scheduling the timer. iSeconds is the tick counter, read and written only by the timer
 * task.
 */
package br.com.quabeto.animate;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainAnimation extends Application {
	private Stage root_stage;
	private int iSeconds = 0;

	public static void main(String[] args) {
		Application.launch(args);
	}

	@Override
	public void start(Stage root_stage) {
		this.root_stage = root_stage;
		initUI(root_stage);

		// A Timer made with the no-argument constructor runs on a non-daemon thread, so the
		// System.exit calls inside the task end the process.
		Timer timer = new Timer();

		// check every second for the "end" marker; give up after 20 seconds
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				iSeconds++;

				// The first tick runs after 500 ms, so tick 21 trips this check about 20.5 seconds
				// after start.
				if (iSeconds > 20) {
					System.exit(0);
					return;
				}

				File file = new File("/quabeto/app/tmp/process_animation.info");
				if (file.exists()) {
					Scanner scanner;
					try {
						scanner = new Scanner(file);
						while (scanner.hasNextLine()) {
							String line = scanner.nextLine();
							// This matches the whole line exactly, so "end " or "END" would not
							// stop the animation.
							if (line != null && line.equals("end")) {
								System.out.println("Vou finalizar animação");
								System.exit(0);
							}
						}
						scanner.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

				}
				System.out.println("Aguardando arquivo para finalizar animação");

			}

		}, 500L, 1000L);

	}

	private void initUI(Stage stage) {
		VBox vBox = new VBox();
		ImageView imageView = new ImageView();
		vBox.getChildren().add(imageView);
		imageView.setImage(new Image("file:/quabeto/app/css/loading.gif"));

		Label label = new Label("Em processamento...");
		label.setAlignment(Pos.CENTER);
		label.setStyle("-fx-font-size: 20;");
		label.setMaxWidth(Double.MAX_VALUE);

		AnchorPane.setLeftAnchor(label, 0.0);
		AnchorPane.setRightAnchor(label, 0.0);

		Label label2 = new Label("Aguarde...");
		label2.setStyle("-fx-font-size: 20;");
		label2.setAlignment(Pos.CENTER);
		label2.setMaxWidth(Double.MAX_VALUE);
		AnchorPane.setLeftAnchor(label2, 0.0);
		AnchorPane.setRightAnchor(label2, 0.0);

		FlowPane flowPane = new FlowPane();
		flowPane.setAlignment(Pos.CENTER);

		vBox.getChildren().add(flowPane);
		vBox.getChildren().add(label);
		vBox.getChildren().add(label2);

		stage.initStyle(StageStyle.UTILITY);
		// The scene is fixed at 210 by 300. The FlowPane has no children and only sits between the
		// image and the labels.
		Scene scene = new Scene(vBox, 210, 300);
		stage.setScene(scene);
		stage.show();
	}
}
