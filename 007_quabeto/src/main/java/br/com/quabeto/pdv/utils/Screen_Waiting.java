/*
 * Shows and hides one utility-style JavaFX window holding a message. Both methods post their work
 * with Platform.runLater, so they can be called from any thread, and they take effect on the
 * JavaFX thread in the order posted. Each show puts a fresh scene on the current stage. Removal
 * closes the stage and clears the field, so the next show creates a new one.
 */
package br.com.quabeto.pdv.utils;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Screen_Waiting {

    /**
     * Read and written only inside runLater tasks, so every access happens on the JavaFX thread.
     */
    private Stage stageProcessMessage = null;

    public void showAnimatedProcess(String msg) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (stageProcessMessage == null) {
                    stageProcessMessage = new Stage();
                    stageProcessMessage.initStyle(StageStyle.UTILITY);
                    stageProcessMessage.setTitle("Em processamento... Aguarde...");
                }

                VBox vb = new VBox(20);
                vb.setSpacing(5); //gap between nodes
                vb.setAlignment(Pos.CENTER);
                vb.setPadding(new Insets(5, 5, 5, 5));
                vb.setStyle("-fx-background-color: #ffbb99;");
                Label lbl = new Label("");
                lbl.setText(msg);
                lbl.setStyle("-fx-text-fill:black; -fx-font-size:24px;");

                vb.getChildren().add(lbl);

                // Uses a fixed 420x150 window, and the label does not wrap long messages.
                Scene scene = new Scene(vb, 420, 150);

                stageProcessMessage.setScene(scene);
                stageProcessMessage.setTitle("Em processamento... Aguarde...");
                stageProcessMessage.show();

            }
        });
    }

    public void removeAnimatedProcess() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Removing when nothing is shown does nothing.
                if (stageProcessMessage != null) {
                    stageProcessMessage.close();
                    stageProcessMessage = null;
                }
            }
        });
    }

}
